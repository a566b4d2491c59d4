/*
 * Attribute node pairing a name with its datatype.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

import jp.gr.java_conf.jaba2.datatype.IXMLDatatype;

/**
 * 属性
 */
public class EAttributeSlot extends ENode {
  private IXMLDatatype datatype_;

  public EAttributeSlot(String name, IXMLDatatype type) {
    name_     = name;
    datatype_ = type;
  }

  public EAttributeSlot(EAttributeSlot origin) {
    super(origin);
    // The copy shares the same datatype object with its origin.
    datatype_ = origin.datatype_;
  }

  public IXMLDatatype getDatatype() {
    return datatype_;
  }
}
