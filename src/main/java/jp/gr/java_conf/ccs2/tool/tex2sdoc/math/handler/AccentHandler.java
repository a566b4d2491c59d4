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

  public void onOption(MathMLVisitor visitor) {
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

  public void onCommandBegin(MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeBtag(visitor, main));
  }

  public void onCommandEnd(MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeEtag(visitor, main));
  }

  public void onArgumentBegin(MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeBtag(visitor, MROW));
  }

  /**
   * The accent follows the base, as mover and munder require. An entity reference is kept in
   * entity mode and replaced through the entity table otherwise.
   */
  public void onArgumentEnd(MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeEtag(visitor, MROW));
    visitor.addString(TagUtil.makeTag(visitor, MO, TagUtil.transEntity(visitor, accent)));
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
