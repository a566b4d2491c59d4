/*
 * A tree node described by a text expression and its child nodes.
 */
package jp.gr.java_conf.ccs2.jdk11.util;

/**
 * 木構造管理のStructureを提供します.
 */
public interface TreeStructure {

  public String getTreeNodeExpression();

  public TreeStructure[] getTreeNodes();

}
