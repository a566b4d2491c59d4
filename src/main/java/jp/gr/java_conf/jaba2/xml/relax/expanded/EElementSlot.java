/*
 * Holds an element that carries only a datatype and an occurs value, along with optional appinfo,
 * base, module and the element rule it came from. The copy constructor takes name and occurs
 * through ENode, then copies each of the five own fields by reference, so a copy shares the same
 * datatype, module and element rule objects.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

import jp.gr.java_conf.jaba2.datatype.IXMLDatatype;

/**
 * 型だけを持つ要素. 子を持たない要素ルールへの参照を置き換える.
 */
public class EElementSlot extends ENode {
  private IXMLDatatype datatype_;
  private String appinfo_ = null;
  private String base_ = null;
  private EModule module_ = null;
  private EElementNode elementNode_ = null;

  /**
   * Sets ENode's protected fields directly because the no-arg ENode constructor leaves name null
   * and occurs 1; occurs uses the 1 to 4 coding described in ENode.
   */
  public EElementSlot(String name, IXMLDatatype type, int occurs) {
    name_     = name;
    datatype_ = type;
    occurs_   = occurs;
  }

  /**
   * Children and none-element slots of origin are not carried over, because ENode's copy
   * constructor copies only name and occurs.
   */
  public EElementSlot(EElementSlot origin) {
    super(origin);
    datatype_    = origin.datatype_;
    appinfo_     = origin.appinfo_;
    base_        = origin.base_;
    module_      = origin.module_;
    elementNode_ = origin.elementNode_;
  }

  public IXMLDatatype getDatatype() {
    return datatype_;
  }

  public int getOccurs() {
    return occurs_;
  }

  public void setAppinfo(String appinfo) {
    appinfo_ = appinfo;
  }

  public void setBase(String base) {
    base_ = base;
  }

  public void setModule(EModule module) {
    module_ = module;
  }

  /**
   * 元の要素ルール
   */
  public void setElementNode(EElementNode node) {
    elementNode_ = node;
  }

  public EElementNode getElementNode() {
    return elementNode_;
  }
}
