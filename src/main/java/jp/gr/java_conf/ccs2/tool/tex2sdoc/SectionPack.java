/*
 * Pairs an open section's end tag with its nesting level.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc;

/**
 * 開いている節の終了タグと階層です.
 */
class SectionPack {

  String endTag;
  int level;

  SectionPack(String endTag, int level) {
    this.endTag = endTag;
    this.level = level;
  }

}
