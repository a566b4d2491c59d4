/*
 * Holds a TeX command name (kept by Content), an optional option string and an ordered list of
 * argument elements, and exposes those arguments as its children in the expression tree.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import java.util.Vector;

import jp.gr.java_conf.ccs2.jdk11.util.TreeStructure;

/**
  * TeXのコマンドを格納するクラス.
  */
public class CommandContent extends Content {
    Vector args;
    String option;

    public CommandContent(String content) { super(content); }

    public void setOption(String o) { this.option = o; }
    public String getOption() { return this.option; }

    public void addArgument(Element e) {
        // The list is created lazily, so a command given no arguments keeps args null and
        // getArguments returns null, not an empty array.
        if (args==null) args = new Vector();
        args.addElement(e);
    }
    public Element [] getArguments() {
        if(args==null) return null;
        Element[] buf = new Element[args.size()];
        for(int i=0; i<buf.length; i++) {
            buf[i] = (Element)args.elementAt(i);
        }
        return buf;
    }

    /**
     * Rebuilds the list so that position i holds old argument arrange[i]; for args [a,b] and
     * arrange {1,0} the result is [b,a].
     */
    public void arrangeArguments(int [] arrange) {
        Element [] buf = getArguments();
        args = new Vector();
        for(int i=0; i<arrange.length; i++) {
            addArgument(buf[arrange[i]]);
        }
    }

    public String getTreeNodeExpression() {
        return "CMD:"+getContent();
    }
    public TreeStructure[] getTreeNodes() {
        Element[] es = getArguments();
        if(es==null) return null;
        TreeStructure[] buf = new TreeStructure[es.length];
        for(int i=0; i<buf.length; i++) {
            buf[i] = es[i];
        }
        return buf;
    }
}
