/*
 * Stores the ordered terms of an expression and presents them as its children in the expression
 * tree; getAfter lets callers step from one term to a neighbour by offset.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import java.util.Vector;

import jp.gr.java_conf.ccs2.jdk11.util.TreeStructure;

/**
  * Termの並びからなる式を表すクラス.
  */
public class Expression implements Element {
    Vector terms = new Vector();

    public Expression() { }

    public void addTerm(Term t) { terms.addElement(t); }
    public int getTermNumber() { return terms.size(); }
    public Term [] getTerms() {
        Term[] buf = new Term[terms.size()];
        for(int i=0; i<buf.length; i++) {
            buf[i] = (Term)terms.elementAt(i);
        }
        return buf;
    }
    public Term getAfter(Term term, int off) {
        // indexOf compares with equals and takes the first match; with terms [a,b,c],
        // getAfter(b,1) returns c and getAfter(b,-1) returns a, while an offset past either end
        // makes elementAt throw.
        int pos = terms.indexOf(term);
        if(pos==-1) { throw new InternalError("Lack of certain term. ["+term+"]"); }
        return (Term)terms.elementAt(pos+off);
    }

    public String getTreeNodeExpression() {
        return "Exp";
    }
    /**
     * getTerms never returns null.
     */
    public TreeStructure[] getTreeNodes() {
        Term[] ts = getTerms();
        if(ts==null) return null;
        TreeStructure[] buf = new TreeStructure[ts.length];
        for(int i=0; i<buf.length; i++) {
            buf[i] = ts[i];
        }
        return buf;
    }

}
