/*
 * Node of the parsed math tree: a type code, its element, and optional subscript and superscript
 * Terms, which together also give its tree view.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import java.util.Vector;

import jp.gr.java_conf.ccs2.jdk11.util.TreeStructure;

/**
  * 式の項. 識別子・数・演算子・{..}・コマンド・環境のどれか1つに、
  * 下付き _ と上付き ^ が付きます.
  */
public class Term implements Element {
    public static final int IDENTIFIER = 0;
    public static final int NUMBER = 1;
    public static final int OPERATOR = 2;
    /** {..}. 要素はExpression. */
    public static final int EXPRESSION = 3;
    /** 要素はCommandContent. */
    public static final int COMMAND = 4;
    /** 要素はEnvironmentContent. */
    public static final int ENVIRONMENT = 5;
    /**
     * Labels indexed by the type codes 0 to 5; any other type makes getTreeNodeExpression throw
     * ArrayIndexOutOfBoundsException.
     */
    static final String[] names = { "ID", "NUM", "OP", "{}", "CMD", "ENV" };

    /**
     * One of the constants above, matching the element's class as the constant comments state.
     */
    int type;
    Element element;
    Term sub;
    Term sup;

    public Term(int type, Element element) {
        this.type = type;
        this.element = element;
    }

    public int getType() { return this.type; }
    public Element getElement() { return this.element; }

    public void setSub(Term t) { this.sub = t; }
    public Term getSub() { return this.sub; }
    public void setSup(Term t) { this.sup = t; }
    public Term getSup() { return this.sup; }

    /**
     * The kind, then "_" and "^" for the scripts present, e.g. "ID_^".
     */
    public String getTreeNodeExpression() {
        String s = names[type];
        if(sub!=null) s += "_";
        if(sup!=null) s += "^";
        return s;
    }
    /**
     * The element, then the subscript and the superscript when present.
     */
    public TreeStructure[] getTreeNodes() {
        // Gives one to three nodes in fixed order; a term with only a superscript yields the
        // element, then sup.
        Vector v = new Vector();
        v.addElement(element);
        if(sub!=null) v.addElement(sub);
        if(sup!=null) v.addElement(sup);
        TreeStructure[] buf = new TreeStructure[v.size()];
        for(int i=0; i<buf.length; i++) {
            // Each entry is cast back from Object, since Vector holds untyped values.
            buf[i] = (TreeStructure)v.elementAt(i);
        }
        return buf;
    }
}
