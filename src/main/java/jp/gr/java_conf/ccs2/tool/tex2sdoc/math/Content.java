/*
 * Leaf element holding one string, which is also its tree label.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import jp.gr.java_conf.ccs2.jdk11.util.TreeStructure;

/**
  * 文字列を1つ持つ要素. 識別子・数・演算子の中身とコマンドの基底.
  */
public class Content implements Element {
    String content;

    public Content(String content) { this.content = content; }

    public String getContent() { return this.content; }

    public String getTreeNodeExpression() {
        return getContent();
    }
    /**
     * Null children make TreeStructureViewer draw this as a leaf.
     */
    public TreeStructure[] getTreeNodes() {
        return null;
    }
}
