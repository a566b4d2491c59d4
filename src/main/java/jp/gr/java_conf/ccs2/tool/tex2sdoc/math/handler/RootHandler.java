/*
 * Handles the TeX root command, which takes one argument and an optional index: with no index it
 * writes msqrt around the argument, with one it writes mroot. The argument goes into an mrow
 * between onArgumentBegin and onArgumentEnd. The index, translated on its own, is appended as a
 * second mrow just before onCommandEnd closes the element, which gives the base-then-index order
 * that mroot uses.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.CommandContent;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.ParseException;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TagUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TeX2MathML;

/**
 * msqrt, mrootを出力する．
 */
public class RootHandler implements MathMLCommandHandler {
  private static final String MROOT = "mroot";
  private static final String MSQRT = "msqrt";
  private static final String MROW = "mrow";
  /**
   * Set only by the one-argument constructor, which getCopy uses; the begin, end and argument
   * methods all read it.
   */
  CommandContent info;

  public RootHandler() {
  }

  public RootHandler(CommandContent info) {
    this.info = info;
  }

  public boolean hasOption() {
    return true;
  }

  public int getArgNumber() {
    return 1;
  }

  public boolean isTextMode() {
    return false;
  }

  public void onCommandBegin(MathMLVisitor visitor) {
    if (StringUtil.isNull(info.getOption())) {
      visitor.addString(TagUtil.makeBtag(visitor, MSQRT));
    } else {
      visitor.addString(TagUtil.makeBtag(visitor, MROOT));
    }
  }

  public void onCommandEnd(MathMLVisitor visitor) {
    if (StringUtil.isNull(info.getOption())) {
      visitor.addString(TagUtil.makeEtag(visitor, MSQRT));
    } else {
      visitor.addString(TagUtil.makeEtag(visitor, MROOT));
    }
  }

  /**
   * Nothing is written here because the index is output after the argument, in onArgumentEnd.
   */
  public void onOption(MathMLVisitor visitor) {
  }

  public void onArgumentBegin(MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeBtag(visitor, MROW));
  }

  public void onArgumentEnd(MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeEtag(visitor, MROW));
    if (!StringUtil.isNull(info.getOption())) {
      // The index is translated like a formula of its own, and its log joins this one.
      TeX2MathML t2m = new TeX2MathML();
      try {
        visitor.addString(TagUtil.makeBtag(visitor, MROW)
            + t2m.translate_gen(info.getOption(), visitor) + TagUtil.makeEtag(visitor, MROW));
        visitor.log(t2m.getLog());
      } catch (ParseException e) {
        // onArgumentEnd declares no checked exception, so a parse failure in the index is rethrown
        // unchecked.
        throw new InternalError(e.getMessage());
      }
    }
  }

  public String toString() {
    return "Cmd[mroot] ";
  }

  public MathMLCommandHandler getCopy(CommandContent info) {
    return new RootHandler(info);
  }
}
