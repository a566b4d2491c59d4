/*
 * Reference to a content rule by object, carrying its own occurs count.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 内容ルールへの参照
 */
public class EContentRefNode extends ENode {
  private EContentNode target_;

  public EContentRefNode(EContentNode node, int occurs) {
    // The name is copied from the target's label at construction time.
    name_   = node.getLabel();
    target_ = node;
    occurs_ = occurs;
  }

  public EContentRefNode(EContentRefNode origin) {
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
