/*
 * Named content rule that EContentRefNode nodes point to.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 内容ルール
 */
public class EContentNode extends ERuleNode {
  public EContentNode(String name) {
    super(name);
  }
}
