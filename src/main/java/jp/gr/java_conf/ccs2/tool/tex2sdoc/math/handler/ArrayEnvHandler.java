/*
 * Converts a TeX array environment to a MathML mtable. The constructor splits off the leading
 * brace group as the column spec and keeps the rest as the body. onContentOut turns the body into
 * a cell grid with TeXUtil.makeArray and writes one mtr per row and one aligned mtd per cell,
 * between the table tags written by onEnvBegin and onEnvEnd.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.ArgumentInfo;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.TeXUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLEnvHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.ParseException;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TagUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TeX2MathML;

/**
 {@code array}環境を処理
 */
public class ArrayEnvHandler implements MathMLEnvHandler {
  String content;
  String[] align;

  public ArrayEnvHandler(String content) {
    // For "{cc}1&2" the group content "cc" becomes the column spec, and content keeps only what
    // follows the closing brace, from endPos on.
    ArgumentInfo arginfo = TeXUtil.parseMatchedBrace(content, 0, 1);
    this.content = content.substring(arginfo.endPos);
    String[] suba = StringUtil.split(TeXUtil.prepareTeXSource(arginfo.contents[0]));
    align = new String[suba.length];
    for (int i = 0; i < suba.length; i++) {
      // "l" is tested before "r", so a piece holding both aligns left; a piece with neither is
      // centered.
      if (suba[i].indexOf("l") != -1)
        align[i] = "left";
      else if (suba[i].indexOf("r") != -1)
        align[i] = "right";
      else
        align[i] = "center";
    }
  }

  public void onEnvBegin(final MathMLVisitor visitor) {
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
      // Every row uses the width of the first row, and column j takes align[j], so the spec needs
      // at least that many pieces.
      for (int j = 0; j < array[0].length; j++) {
        visitor.addString(TagUtil.makeBtagWithAttr(visitor, "mtd", "columnalign",
          align[j]));
        visitor.addString(t2m.translate_gen(array[i][j], visitor));
        visitor.addString(TagUtil.makeEtag(visitor, "mtd"));
      }
      visitor.decTab();
      visitor.addString(TagUtil.makeEtag(visitor, "mtr"));
    }
    visitor.log(t2m.getLog());
  }
}
