/*
 * A grammar rule that is addressed by its label, stored in name_. It adds a module back-reference,
 * a set of rules reachable from it, a none flag and a readers/writer lock built on the object's
 * monitor. Any number of readers may hold the lock together, and a writer needs no reader and no
 * other writer. Lock and unlock are plain counters with no owner, so a different thread can
 * release a lock than the one that took it.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

import java.util.HashSet;
import java.util.Set;

/**
 * ルール. 要素ルールと内容ルールの基底.
 * ロックはあるスレッドが取り, 別のスレッドが外す. 読込みは入れ子にでき,
 * 書込みロック中は待つ.
 */
public abstract class ERuleNode extends ENode {
  private EModule module_ = null;
  /**
   * Starts as an empty set, so isCyclic is false for every rule until setCyclicRefs is called.
   */
  private Set cyclicRefs_ = new HashSet();
  private boolean none_ = false;
  private boolean writing_ = false;
  private int reading_ = 0;

  protected ERuleNode(String label) {
    name_ = label;
  }

  public String getLabel() {
    return name_;
  }

  public synchronized void lockWrite() throws InterruptedException {
    // A writer waits for both the current writer and all readers to leave; readers that keep
    // arriving can hold a writer off indefinitely.
    while (writing_ || reading_ > 0)
      wait();
    writing_ = true;
  }

  public synchronized void unlockWrite() {
    writing_ = false;
    // notifyAll wakes both waiting writers and waiting readers, which then recheck their
    // conditions.
    notifyAll();
  }

  public synchronized void lockRead() throws InterruptedException {
    // Readers wait only for a writer, so read locks can nest or overlap freely.
    while (writing_)
      wait();
    reading_++;
  }

  public synchronized void unlockRead() {
    // No check against zero, so each unlockRead must match exactly one earlier lockRead.
    reading_--;
    notifyAll();
  }

  /**
   * このルールから辿れるルール(自身を含む)
   */
  public void setCyclicRefs(Set refs) {
    // Keeps the given set itself, so later changes the caller makes to it show up in isCyclic.
    cyclicRefs_ = refs;
  }

  /**
   * ruleがこのルールから辿れるか
   */
  public boolean isCyclic(ERuleNode rule) {
    return cyclicRefs_.contains(rule);
  }

  public boolean isNone() {
    return none_;
  }

  public void setNone(boolean none) {
    none_ = none;
  }

  public void setModule(EModule module) {
    module_ = module;
  }
}
