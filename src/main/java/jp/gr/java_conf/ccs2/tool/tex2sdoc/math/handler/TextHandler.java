/*
 * Text-mode handler that reuses SimpleCommandHandler's tags and turns the visitor's text state on
 * for the length of each argument; each command gets its own copy.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.CommandContent;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;

/**
 * \text, \mbox など、引数を文字列として出力するコマンド．
 * 引数の中の $..$ はMathMLVisitor.textOutputが数式にする．
 */
public class TextHandler extends SimpleCommandHandler {

  /**
   * @param output  引数の文字列を囲むMathMLタグ（"タグ@属性"の形式）
   * @param args    各引数を囲むMathMLタグ．空なら囲まない．
   */
  public TextHandler(String output, String[] args) {
    super(output, args);
  }

  /**
   * Used by getCopy; copyFrom then fills in the settings.
   */
  protected TextHandler() {
  }

  public boolean isTextMode() {
    return true;
  }

  /**
   * The visitor's text state is on while the argument is written.
   */
  public void onArgumentBegin(MathMLVisitor visitor) {
    super.onArgumentBegin(visitor);
    visitor.setTextState(true);
  }

  public void onArgumentEnd(MathMLVisitor visitor) {
    // Switched off before the superclass closes the argument, mirroring the order in
    // onArgumentBegin, so only the argument body is written in text state.
    visitor.setTextState(false);
    super.onArgumentEnd(visitor);
  }

  public String toString() {
    return "Text " + super.toString();
  }

  public MathMLCommandHandler getCopy(CommandContent info) {
    TextHandler copy = new TextHandler();
    copy.copyFrom(this);
    return copy;
  }
}
