/*
 * Writes the start tag of a MathML element, given by a "tag@attributes" spec, for a command
 * handled through the TemporaryCommandHandler base, and hands back the matching end tag instead of
 * writing it. Copies keep the tag and attributes and ignore info.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.CommandContent;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TagUtil;

public class SimpleTemporaryCommandHandler extends TemporaryCommandHandler {
  String tagname;
  String attrs;

  public SimpleTemporaryCommandHandler(String spec) {
    String[] cmdArray = StringUtil.split(spec, "@");
    tagname = cmdArray[0];
    if (cmdArray.length == 2) {
      attrs = cmdArray[1];
    }
  }

  protected SimpleTemporaryCommandHandler(String tagname, String attrs) {
    this.tagname = tagname;
    this.attrs = attrs;
  }

  protected String operateCommand(MathMLVisitor visitor) {
    visitor.addString(TagUtil.makeBtagWithAttrs(visitor, tagname, attrs));
    // Only the start tag is added to the visitor here; writing the returned end tag is left to the
    // caller.
    return TagUtil.makeEtag(visitor, tagname);
  }

  public String toString() {
    return ("Intr. Cmd [" + tagname + "] [" + attrs + "]");
  }

  public MathMLCommandHandler getCopy(CommandContent info) {
    return new SimpleTemporaryCommandHandler(this.tagname, this.attrs);
  }

}
