/*
 * Converts a TeX cases environment into a left brace followed by a left-aligned MathML mtable, one
 * row per line of the body. onEnvBegin writes the brace and opens the table, onContentOut writes
 * the rows, and onEnvEnd closes the table, so the calls have to come in that order.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.tool.tex2sdoc.TeXUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLEnvHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.ParseException;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TagUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TeX2MathML;

/**
 {@code cases}環境を処理
 */
public class CasesEnvHandler implements MathMLEnvHandler {
  String content;

  public CasesEnvHandler(String content) {
    this.content = content;
  }

  public void onEnvBegin(final MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeTag(visitor, "mo", "{"));

    visitor.addString(TagUtil.makeBtag(visitor, "mtable"));
  }

  public void onEnvEnd(final MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeEtag(visitor, "mtable"));
  }

  public void onContentOut(final MathMLVisitor visitor) throws ParseException {
    String[][] array = TeXUtil.makeArray(content);
    TeX2MathML t2m = new TeX2MathML();

    for (int i = 0; i < array.length; i++) {
      visitor.addString(TagUtil.makeBtag(visitor, "mtr"));
      visitor.incTab();

      for (int j = 0; j < array[0].length; j++) {
        visitor.addString(TagUtil.makeBtagWithAttr(visitor, "mtd", "columnalign", "left"));
        String cellstr = array[i][j];
        // Columns after the first are wrapped before translation, so the condition cell of "x &
        // when $(x > 0)$" is translated as roughly \mbox{when $(x > 0)$}, while the first column
        // stays math.
        if (j >= 1) cellstr = "\\mbox{" + cellstr + "}";
        visitor.addString(t2m.translate_gen(cellstr, visitor));
        visitor.addString(TagUtil.makeEtag(visitor, "mtd"));
      }
      visitor.decTab();
      visitor.addString(TagUtil.makeEtag(visitor, "mtr"));
    }
    visitor.log(t2m.getLog());
  }
}
