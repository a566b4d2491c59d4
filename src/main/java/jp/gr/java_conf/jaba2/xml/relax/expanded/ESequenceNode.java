/*
 * A sequence node whose occurs, 1 by default, can be read and changed.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 並び. occursは最初1.
 */
public class ESequenceNode extends ENode {
  public int getOccurs() {
    return occurs_;
  }

  public void setOccurs(int occurs) {
    occurs_ = occurs;
  }
}
