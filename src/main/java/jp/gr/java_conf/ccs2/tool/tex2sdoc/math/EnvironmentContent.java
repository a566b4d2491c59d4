/*
 * Environment element keeping its name beside the raw body held as content.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

/**
  * TeXの環境を格納するクラス. 中身は \begin{name} と \end{name} の間のそのままの文字列.
  */
public class EnvironmentContent extends Content {
    String name;

    public EnvironmentContent(String name, String content) {
        super(content);
        this.name = name;
    }

    public String getName() { return this.name; }

    /**
     * The label shows only the name, such as ENV:matrix.
     */
    public String getTreeNodeExpression() {
        return "ENV:"+getName();
    }
}
