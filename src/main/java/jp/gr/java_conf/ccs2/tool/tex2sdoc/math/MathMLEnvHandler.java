/*
 * Environment MathML writer, called at the environment's start, for its body, and at its end.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

/**
  * TeXの環境 \begin{..}..\end{..} をMathMLに書き出すハンドラ.
  * 実装クラスは環境の中身を受け取るStringのコンストラクタを持ちます.
  */
public interface MathMLEnvHandler {
    public void onEnvBegin(MathMLVisitor visitor);
    public void onContentOut(MathMLVisitor visitor) throws ParseException;
    public void onEnvEnd(MathMLVisitor visitor);
}
