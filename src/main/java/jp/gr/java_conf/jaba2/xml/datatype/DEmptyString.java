/*
 * Datatype named emptyString, for elements without content.
 */
package jp.gr.java_conf.jaba2.xml.datatype;

import jp.gr.java_conf.jaba2.datatype.IXMLDatatype;

/**
 * emptyString型: 内容を持たない.
 */
public class DEmptyString implements IXMLDatatype {
  public String getName() {
    return "emptyString";
  }
}
