package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.CommandContent;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TagUtil;

/**
 * \vec, \hat などのアクセント．引数をmainタグ（mover, munder）に入れ、その後にアクセントを出力する．
 */
public class AccentHandler implements MathMLCommandHandler {
  private static final String MROW = "mrow";
  private static final String MO = "mo";
  String main;
  String accent;

  /**
   * @param main    引数とアクセントを囲むMathMLタグ
   * @param accent  アクセントの文字または実体参照
   */
  public AccentHandler(String main, String accent) {
    this.main = main;
    this.accent = accent;
  }

  public boolean hasOption() {
    return false;
  }

  public void onOption(MathMLVisitor spinner) {
  }

  /**
   * One argument, the base.
   */
  public int getArgNumber() {
    return 1;
  }

  public boolean isTextMode() {
    return false;
  }

  public void onCommandBegin(MathMLVisitor spinner) {
    spinner.addString(TagUtil.makeBtag(spinner, main));
  }

  public void onCommandEnd(MathMLVisitor spinner) {
    spinner.addString(TagUtil.makeEtag(spinner, main));
  }

  public void onArgumentBegin(MathMLVisitor spinner) {
    spinner.addString(TagUtil.makeBtag(spinner, MROW));
  }

  /**
   * The accent follows the base, as mover and munder require. An entity reference is kept in
   * entity mode and replaced through the entity table otherwise.
   */
  public void onArgumentEnd(MathMLVisitor spinner) {
    spinner.addString(TagUtil.makeEtag(spinner, MROW));
    spinner.addString(TagUtil.makeTag(spinner, MO, TagUtil.transEntity(spinner, accent)));
  }

  public String toString() {
    return "Accent [" + main + "] [" + accent + "]";
  }

  /**
   * Nothing is kept per use, so the shared instance serves every command.
   */
  public MathMLCommandHandler getCopy(CommandContent info) {
    return this;
  }
}
