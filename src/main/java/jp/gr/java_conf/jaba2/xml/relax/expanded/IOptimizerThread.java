/*
 * Per-rule optimizer worker driven phase by phase by the controller. setup precedes each phase
 * call, and each phase method receives the counter that phase uses to signal completion.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * ルールごとの最適化スレッド. 各コマンドの前にsetupを呼ぶ.
 */
public interface IOptimizerThread {
  void setup();
  void prepare(SyncCounter sync);
  void cyclicResolve(SyncCounter sync);
  void noneResolve(SyncCounter sync);
  void optimize(SyncCounter sync);
  void naming(SyncCounter sync);
  void setController(OptimizerController ctrl);
}
