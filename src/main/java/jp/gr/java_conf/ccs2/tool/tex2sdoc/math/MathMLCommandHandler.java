/*
 * Per-command MathML writer: it declares an option flag, an argument count and text mode, receives
 * callbacks at each stage of the command, and getCopy gives the instance to use for one command.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

/**
  * TeXのコマンド1つをMathMLに書き出すハンドラ.
  * {@link MathMLCommandTable}がMathMLCommandHandler.propertiesから作ります.
  */
public interface MathMLCommandHandler {
    /** [..]のオプションを取るか. */
    public boolean hasOption();
    /** 引数の数. */
    public int getArgNumber();
    /** 引数を数式でなく、そのままの文字列として読むか. */
    public boolean isTextMode();

    public void onCommandBegin(MathMLVisitor visitor);
    public void onOption(MathMLVisitor visitor);
    public void onArgumentBegin(MathMLVisitor visitor);
    public void onArgumentEnd(MathMLVisitor visitor);
    public void onCommandEnd(MathMLVisitor visitor);

    /**
     * infoのコマンドを書き出すためのハンドラを返します.
     */
    public MathMLCommandHandler getCopy(CommandContent info);
}
