/*
 * Collects a module's rules and, separately, the content rules that the optimizer creates. Adding
 * a rule also points that rule back at this module. Only the optimized-rule list is guarded by the
 * module's monitor, for concurrent optimizer threads.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

import java.util.ArrayList;
import java.util.List;

/**
 * モジュール: ルールと, 最適化で作られた暗黙の内容ルールを持つ.
 */
public class EModule {
  private List rules_ = new ArrayList();
  private List optimizedContentRules_ = new ArrayList();

  public void addRule(ERuleNode rule) {
    // The back-reference is set before storing, so each rule listed by getRules was pointed at
    // this module when it was added.
    rule.setModule(this);
    rules_.add(rule);
  }

  public ERuleNode[] getRules() {
    // Returns a fresh array in insertion order, so callers can change it without affecting the
    // module's list.
    return (ERuleNode[])rules_.toArray(new ERuleNode[rules_.size()]);
  }

  /**
   * 複数の最適化スレッドから同時に呼ばれる
   */
  public synchronized void addOptimizedContentRule(EContentNode rule) {
    optimizedContentRules_.add(rule);
  }

  public synchronized EContentNode[] getOptimizedContentRules() {
    // Copying while holding the monitor keeps a concurrent add from changing the list during
    // toArray.
    return (EContentNode[])optimizedContentRules_.toArray
      (new EContentNode[optimizedContentRules_.size()]);
  }
}
