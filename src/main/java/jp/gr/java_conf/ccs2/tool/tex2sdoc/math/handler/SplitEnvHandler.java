/*
 * Converts a TeX split environment into an mtable whose rows hold the body's cells directly, with
 * no mtd elements and an empty maligngroup before each cell. The cell grid is built in the
 * constructor because onEnvBegin already needs the column count; onContentOut then reuses the same
 * grid.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.tool.tex2sdoc.TeXUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLEnvHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.ParseException;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TagUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TeX2MathML;

/**
 {@code split}環境を処理
 */
public class SplitEnvHandler implements MathMLEnvHandler {
  String content;
  String[][] array;

  public SplitEnvHandler(String content) {
    this.content = content;
    this.array = TeXUtil.makeArray(content);
  }

  public void onEnvBegin(final MathMLVisitor visitor) {
    String groupalign = "";
    // One "left " per column of the first row, so three columns give groupalign "left left left ",
    // trailing space included.
    for (int i = 0; i < array[0].length; i++) {
      groupalign += ("left ");
    }
    visitor.addString(TagUtil.makeBtagWithAttr(visitor, "mtable", "groupalign", groupalign));
  }

  public void onEnvEnd(final MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeEtag(visitor, "mtable"));
  }

  public void onContentOut(final MathMLVisitor visitor) throws ParseException {
    TeX2MathML t2m = new TeX2MathML();

    for (int i = 0; i < array.length; i++) {
      visitor.addString(TagUtil.makeBtag(visitor, "mtr"));
      visitor.incTab();
      for (int j = 0; j < array[0].length; j++) {
        visitor.addString(TagUtil.makeEmptyTag(visitor, "maligngroup", null));
        visitor.addString(t2m.translate_gen(array[i][j], visitor));
      }
      visitor.decTab();
      visitor.addString(TagUtil.makeEtag(visitor, "mtr"));
    }
    // All cells share one TeX2MathML, whose collected log is handed to the visitor after the last
    // row.
    visitor.log(t2m.getLog());
  }
}
