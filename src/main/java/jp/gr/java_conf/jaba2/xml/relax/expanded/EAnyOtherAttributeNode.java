/*
 * Built only by copying another such node through ENode.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 他の名前空間の任意のattribute
 */
public class EAnyOtherAttributeNode extends ENode {
  public EAnyOtherAttributeNode(EAnyOtherAttributeNode origin) {
    super(origin);
  }
}
