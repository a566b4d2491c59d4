/*
 * Refers to a content rule in another module. A copy shares origin's target and copies name and
 * occurs, and occurs can be changed afterwards without touching the target.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 他のモジュールの内容ルールへの参照
 */
public class EExternalContentRefNode extends ENode {
  private EContentNode target_;

  public EExternalContentRefNode(EExternalContentRefNode origin) {
    super(origin);
    target_ = origin.target_;
  }

  public EContentNode getContentNode() {
    return target_;
  }

  public int getOccurs() {
    return occurs_;
  }

  public void setOccurs(int occurs) {
    occurs_ = occurs;
  }
}
