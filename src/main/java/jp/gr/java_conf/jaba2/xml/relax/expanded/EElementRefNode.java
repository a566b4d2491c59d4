/*
 * Reference to an element rule by object, carrying its own occurs count.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 要素ルールへの参照
 */
public class EElementRefNode extends ENode {
  private EElementNode target_;

  public EElementRefNode(EElementNode node, int occurs) {
    name_   = node.getLabel();
    target_ = node;
    occurs_ = occurs;
  }

  public EElementRefNode(EElementRefNode origin) {
    super(origin);
    // The copy points to the same target rule, not to a copy of it.
    target_ = origin.target_;
  }

  public EElementNode getElementNode() {
    return target_;
  }

  public int getOccurs() {
    return occurs_;
  }

  public void setOccurs(int occurs) {
    occurs_ = occurs;
  }
}
