/*
 * Formats MathML tags as strings for any OutputState, taking the namespace prefix, indentation
 * depth and line-break mode from it. Each tag begins with tab(), two spaces per level of
 * currentTab plus startTab, and ends with getLT, which puts a newline after ">" unless oneline
 * mode is on; in oneline mode both come out empty.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;

/**
 * MathML のタグを構築します。
 *
 */
public class TagUtil {
  /**
   * In entity mode the "&name;" reference is kept as written; otherwise the table is asked to
   * replace it.
   */
  public static String transEntity(OutputState builder, String str) {
    if (builder.isEntity()) {
      return str;
    } else {
      return MathMLTransTable.transEntity(str);
    }
  }

  public static String makeEmptyTag(OutputState builder, String tag,
                                    String attrs) {
    // When StringUtil.isNull accepts attrs, no attribute text is added, giving "<ns:tag />".
    if (StringUtil.isNull(attrs)) {
      return tab(builder) + "<" + getNS(builder) + tag + " /"
          + getLT(builder);
    } else {
      return tab(builder) + "<" + getNS(builder) + tag + " " + attrs + " /"
          + getLT(builder);
    }
  }

  public static String makeBtagWithAttrs(OutputState builder, String tag,
                                         String attrs) {
    if (StringUtil.isNull(attrs)) {
      return tab(builder) + "<" + getNS(builder) + tag + getLT(builder);
    } else {
      // With attributes, a space is also placed before the closing ">".
      return tab(builder) + "<" + getNS(builder) + tag + " " + attrs
          + " " + getLT(builder);
    }
  }

  public static String makeBtagWithAttr(OutputState builder, String tag,
                                        String attr, String value) {
    return makeBtagWithAttrs(builder, tag,
                             attr + "=\"" + value + "\"");
  }

  public static String makeBtagWithURI(OutputState builder, String tag,
                                       String uri) {
    // Without a prefix, the element declares the default namespace using getXMLURI. With a prefix,
    // a plain prefixed begin tag is produced and no xmlns attribute is written.
    if (StringUtil.isNull(builder.getNameSpace())) {
      return tab(builder) + "<" + tag + " xmlns=\""
          + builder.getXMLURI() + "\"" + getLT(builder);
    } else {
      return makeBtag(builder, tag);
    }
  }

  public static String makeBtag(OutputState builder, String tag) {
    return makeBtagWithAttrs(builder, tag, null);
  }

  public static String makeEtag(OutputState builder, String tag) {
    return tab(builder) + "</" + getNS(builder) + tag + getLT(builder);
  }

  /**
   * The value is placed directly between the tags on one line; only the closing tag carries the
   * line end.
   */
  public static String makeTag(OutputState builder, String tag,
                               String value) {
    StringBuffer buf = new StringBuffer();
    buf.append(tab(builder) + "<" + getNS(builder) + tag + ">");
    buf.append(value);
    buf.append("</" + getNS(builder) + tag + getLT(builder));
    return buf.toString();
  }

  /**
   * For example, a depth of 3 gives six spaces.
   */
  public static String tab(OutputState builder, int tab) {
    if (builder.isOneline()) {
      return "";
    } else {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < tab; i++) {
        buf.append("  ");
      }
      return buf.toString();
    }
  }

  public static String tab(OutputState builder) {
    // With currentTab 1 and startTab 1 this indents two levels, that is four spaces.
    return tab(builder, builder.getCurrentTab() + builder.getStartTab());
  }

  /**
   * line separator
   */
  protected static String getLS(OutputState builder) {
    if (!builder.isOneline()) { //on-oneline trigger is line sepalater.
      return "\n";
    }
    return "";
  }

  protected static String getLT(OutputState builder) {
    if (!builder.isOneline()) {
      return ">\n";
    }
    return ">";
  }

  protected static String getNS(OutputState builder) {
    if (builder.getNameSpace() == null) {
      return "";
    } else {
      return builder.getNameSpace();
    }
  }
}
