/*
 * Built only by copying another such node through ENode.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 他の名前空間の任意のelement
 */
public class EAnyOtherElementNode extends ENode {
  public EAnyOtherElementNode(EAnyOtherElementNode origin) {
    super(origin);
  }
}
