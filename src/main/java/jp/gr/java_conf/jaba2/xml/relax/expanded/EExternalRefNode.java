/*
 * Refers to an element rule in another module. A copy shares origin's target and copies name and
 * occurs, and occurs may be reset independently of the target.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 他のモジュールの要素ルールへの参照
 */
public class EExternalRefNode extends ENode {
  private EElementNode target_;

  public EExternalRefNode(EExternalRefNode origin) {
    super(origin);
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
