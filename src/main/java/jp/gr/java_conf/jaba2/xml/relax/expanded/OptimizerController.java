/*
 * Runs the optimizer over a module by starting one daemon worker per rule and stepping all workers
 * through the phases in a fixed order. Each phase gets a fresh SyncCounter sized to the worker
 * count, and the controller blocks on it before moving to the next phase. The noneResolve phase is
 * repeated as long as a worker called needRetry during the last pass.
 */
package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * モジュールのルールごとにOptimizerThread1を立て, フェーズを順に指示する.
 */
public class OptimizerController {
  private EModule module_;
  /**
   * 前回のnoneResolveでneedRetryされたか. 書込みはSyncCounterのdoneより前,
   * 読込みはwaitAllの後なので, カウンタのロックで順序が付く.
   */
  private boolean retry_ = false;

  public OptimizerController(EModule module) {
    module_ = module;
  }

  /**
   * prepare, cyclicResolve, noneResolve(needRetryがある間くり返す),
   * optimize, namingの順に実行する. スレッドはdaemonなので残っても
   * プログラムは終わる.
   */
  public void optimize() throws InterruptedException {
    // With zero rules the arrays are empty, each SyncCounter starts at 0 and every phase returns
    // at once.
    ERuleNode[] rules = module_.getRules();
    IOptimizerThread[] threads = new IOptimizerThread[rules.length];
    ThreadGroup group = new ThreadGroup("optimizer");
    for (int i = 0; i < rules.length; i++) {
      OptimizerThread1 thread
        = new OptimizerThread1(group, rules[i], module_);
      // Daemon status lets the JVM exit even if a worker thread never ends.
      thread.setDaemon(true);
      thread.setController(this);
      thread.start();
      threads[i] = thread;
    }
    _phase(threads, "prepare");
    _phase(threads, "cyclicResolve");
    do {
      // Cleared before each pass, so only a needRetry during this pass causes another noneResolve
      // round.
      retry_ = false;
      _phase(threads, "noneResolve");
    } while (retry_);
    _phase(threads, "optimize");
    _phase(threads, "naming");
  }

  /**
   * noneResolveで, あるルールがNoneになった.
   */
  public void needRetry() {
    retry_ = true;
  }

  /**
   * 全スレッドをsetupしてからコマンドを送り, 全員の終了を待つ.
   */
  private void _phase(IOptimizerThread[] threads, String command)
    throws InterruptedException {
    // All workers are set up before any command is sent, so none starts a phase while another is
    // still being set up.
    for (int i = 0; i < threads.length; i++)
      threads[i].setup();
    // A new counter for each phase, starting at the worker count, so waitAll returns only after
    // that many done calls.
    SyncCounter sync = new SyncCounter(threads.length);
    for (int i = 0; i < threads.length; i++) {
      if ("prepare".equals(command)) threads[i].prepare(sync);
      else if ("cyclicResolve".equals(command)) threads[i].cyclicResolve(sync);
      else if ("noneResolve".equals(command)) threads[i].noneResolve(sync);
      else if ("optimize".equals(command)) threads[i].optimize(sync);
      else threads[i].naming(sync);
    }
    // Blocks until the count reaches zero; an interrupt aborts optimize with InterruptedException.
    sync.waitAll();
  }
}
