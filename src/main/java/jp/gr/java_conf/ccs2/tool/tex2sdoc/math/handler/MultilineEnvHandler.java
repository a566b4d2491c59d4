/*
 * Converts a TeX multiline environment into an mtable with one single-cell row per line: the first
 * line is aligned left, the last right and any between centered. All cells of a row are translated
 * back to back inside that row's one mtd, by one TeX2MathML whose log is passed to the visitor at
 * the end.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.tool.tex2sdoc.TeXUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLEnvHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.ParseException;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TagUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TeX2MathML;

/**
 {@code multiline}環境を処理
 */
public class MultilineEnvHandler implements MathMLEnvHandler {
  String content;

  public MultilineEnvHandler(String content) {
    this.content = content;
  }

  public void onEnvBegin(MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeBtag(visitor, "mtable"));
  }

  public void onEnvEnd(MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeEtag(visitor, "mtable"));
  }

  public void onContentOut(MathMLVisitor visitor) throws ParseException {
    String[][] array = TeXUtil.makeArray(content);
    String[] align = new String[array.length];
    // With a single line, the "right" written next overwrites this "left", so that line is
    // right-aligned; with three lines the order is left, center, right.
    align[0] = "left";
    align[align.length - 1] = "right";
    for (int i = 1; i < array.length - 1; i++) align[i] = "center";
    TeX2MathML t2m = new TeX2MathML();

    for (int i = 0; i < array.length; i++) {
      visitor.addString(TagUtil.makeBtag(visitor, "mtr"));
      visitor.addString(TagUtil.makeBtagWithAttr(visitor, "mtd", "columnalign",
        align[i]));
      visitor.incTab();
      for (int j = 0; j < array[0].length; j++) {
        visitor.addString(t2m.translate_gen(array[i][j], visitor));
      }
      visitor.decTab();
      visitor.addString(TagUtil.makeEtag(visitor, "mtd"));
      visitor.addString(TagUtil.makeEtag(visitor, "mtr"));
    }
    visitor.log(t2m.getLog());
  }
}
