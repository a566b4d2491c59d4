/*
 * Choice node with a settable occurs count, where 1 means exactly one and 4 means zero or more.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 選択. occursは最初1.
 */
public class EChoiceNode extends ENode {
  public EChoiceNode() {
  }

  /**
   * occursと子(同じ子ノード)を写す
   */
  public EChoiceNode(EChoiceNode origin) {
    super(origin);
    addChildren(origin);
  }

  public int getOccurs() {
    return occurs_;
  }

  public void setOccurs(int occurs) {
    occurs_ = occurs;
  }
}
