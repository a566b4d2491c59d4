package jp.gr.java_conf.jaba2.datatype;

/**
 * XMLの型
 */
public interface IXMLDatatype {
  /**
   * 型名 (例えば "none" や "emptyString")
   */
  String getName();
}
