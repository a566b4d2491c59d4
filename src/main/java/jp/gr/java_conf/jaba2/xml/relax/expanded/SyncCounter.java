/*
 * Counts down once per finished worker and lets one caller block until the count reaches zero; a
 * counter made with 0 never blocks.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 一つのフェーズの全スレッドの終了を待つためのカウンタ
 */
public class SyncCounter {
  private int count_;

  public SyncCounter(int count) {
    count_ = count;
  }

  public synchronized void done() {
    count_--;
    // Wakes waiters so they can recheck the count; extra done calls drive the count negative,
    // which still satisfies waitAll.
    notifyAll();
  }

  /**
   * 全員がdoneするまで待つ
   */
  public synchronized void waitAll() throws InterruptedException {
    while (count_ > 0)
      wait();
  }
}
