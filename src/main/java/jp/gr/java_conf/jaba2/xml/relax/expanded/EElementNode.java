/*
 * Element rule whose label is the element name, with an optional datatype and a separate list of
 * none-typed attribute slots.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.jaba2.datatype.IXMLDatatype;

/**
 * 要素ルール. ラベルが要素名を兼ねる.
 */
public class EElementNode extends ERuleNode {
  /**
   * Null means no datatype; OptimizeExample prints a datatype only when one is set.
   */
  private IXMLDatatype datatype_ = null;
  private String appinfo_ = null;
  private String base_ = null;
  private List noneAttributeSlots_ = new ArrayList();

  public EElementNode(String name) {
    super(name);
  }

  public String getElementName() {
    return getLabel();
  }

  public IXMLDatatype getDatatype() {
    return datatype_;
  }

  public void setDatatype(IXMLDatatype datatype) {
    datatype_ = datatype;
  }

  public String getAppinfo() {
    return appinfo_;
  }

  public String getBase() {
    return base_;
  }

  /**
   * 子の数
   */
  public int size() {
    // Counts children only, not the none attribute slots.
    return getSize();
  }

  /**
   * none型の属性スロットは子とは別に持つ
   */
  public void addNoneAttributeSlot(EAttributeSlot slot) {
    noneAttributeSlots_.add(slot);
  }
}
