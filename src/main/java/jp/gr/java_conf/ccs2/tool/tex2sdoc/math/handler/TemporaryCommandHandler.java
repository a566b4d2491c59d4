package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;

/**
 * \displaystyle のように、囲んでいるグループか引数の終わりまで効くコマンドの基底．
 */
public abstract class TemporaryCommandHandler implements MathMLCommandHandler {

  public boolean hasOption() {
    return false;
  }

  public void onOption(MathMLVisitor visitor) {
  }

  public int getArgNumber() {
    return 0;
  }

  public boolean isTextMode() {
    return false;
  }

  public void onCommandBegin(MathMLVisitor visitor) {
  }

  /**
   * The visitor closes pending interrupt tags just before this call, so the start tag is written
   * here and its end tag is left to the visitor until the enclosing group or argument ends.
   */
  public void onCommandEnd(MathMLVisitor visitor) {
    visitor.registInterruptTag(operateCommand(visitor));
  }

  public void onArgumentBegin(MathMLVisitor visitor) {
  }

  public void onArgumentEnd(MathMLVisitor visitor) {
  }

  /**
   * 開始タグを出力し、終了タグを返す．
   */
  protected abstract String operateCommand(MathMLVisitor visitor);

}
