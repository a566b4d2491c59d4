/*
 * Base of the expanded grammar tree: each node has a name (or referenced label), an occurs code
 * and an ordered list of child nodes. Slots whose type is none are kept in a separate list, apart
 * from the children. toString prints the whole subtree in a compact form that shows kind, name,
 * occurs sign and children.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 展開された文法のノードの基底
 */
public abstract class ENode {
  /**
   * 名前, 参照ならば参照先のラベル
   */
  protected String name_ = null;
  /**
   * occurs: 1 一つ, 2 ゼロか一つ, 3 一つ以上, 4 ゼロ以上
   */
  protected int occurs_ = 1;
  /**
   * Ordered children; duplicates and null are accepted because ArrayList allows them.
   */
  private List children_ = new ArrayList();
  /**
   * Stored apart so none-type slots never show up in getChildren, getSize or toString.
   */
  private List noneElementSlots_ = new ArrayList();
  private ERuleNode hometown_ = null;
  private boolean immutable_ = false;

  protected ENode() {
  }

  /**
   * 名前とoccursを写す
   */
  protected ENode(ENode origin) {
    // Only name and occurs are copied; children, none slots, hometown and the immutable flag start
    // empty or default in the copy.
    name_   = origin.name_;
    occurs_ = origin.occurs_;
  }

  public ENode[] getChildren() {
    return (ENode[])children_.toArray(new ENode[children_.size()]);
  }

  public void addChild(ENode child) {
    children_.add(child);
  }

  /**
   * nodeの子を加える
   */
  public void addChildren(ENode node) {
    // Appends node's current child objects themselves, not copies, so both nodes then share them;
    // node keeps its own list.
    children_.addAll(node.children_);
  }

  public void addChildren(ENode[] nodes) {
    children_.addAll(Arrays.asList(nodes));
  }

  public void clear() {
    children_.clear();
  }

  public int getSize() {
    return children_.size();
  }

  public void setImmutable(boolean immutable) {
    immutable_ = immutable;
  }

  /**
   * このノードを持つルール
   */
  public void setHometown(ERuleNode rule) {
    hometown_ = rule;
  }

  /**
   * none型の要素スロットは子とは別に持つ
   */
  public void addNoneElementSlot(EElementSlot slot) {
    noneElementSlots_.add(slot);
  }

  /**
   * 種類, 名前(または参照先), occurs(?+*)と子
   */
  public String toString() {
    String kind = getClass().getName();
    // Drops the package prefix, for example turning a fully qualified ESequenceNode class name
    // into "ESequenceNode".
    String text = kind.substring(kind.lastIndexOf('.') + 1);
    if (name_ != null) text += "(" + name_ + ")";
    // Maps occurs 2, 3, 4 to index 0, 1, 2 of "?+*"; for example occurs 3 appends '+', and occurs
    // 1 appends nothing.
    if (occurs_ > 1) text += "?+*".charAt(occurs_ - 2);
    // The list prints as "[a, b]" using each child's toString, so for example an unnamed
    // ESequenceNode with occurs 4 and two ENoneNode children prints "ESequenceNode*[ENoneNode,
    // ENoneNode]".
    if (children_.size() > 0) text += children_;
    return text;
  }
}
