package jp.gr.java_conf.ccs2.jdk11.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 一定間隔でTimerListenerを呼び出すタイマーです.
 * リスナーは別スレッドで実行されるため,
 * Timerを終了しても,その実行中スレッドは止まりません.
 */
public class Timer implements Runnable{

  protected int interval;
  protected Vector listeners = new Vector();
  protected boolean once = false;
  protected Caller caller = new Caller();
  protected Thread thread;

  protected volatile boolean exit = false;
  private boolean late = false;



  /**
   * コンストラクタ.
   *
   * @param listener タイマリスナー.
   * @param interval 間隔.
   */
  public Timer(TimerListener listener, int interval) {
    this.interval = interval;
    addTimerListener(listener);
  }

  /**
   * コストラクタ.
   *
   * @param listener タイマリスナー.
   * @param interval 間隔.
   * @param once 一回起動するのみかどうか.
   */
  public Timer(TimerListener listener, int interval, boolean once) {
    this.interval = interval;
    addTimerListener(listener);
    this.once = once;
  }


  /**
   * リスナーを追加します.
   *
   * @param listener 追加するリスナー.
   */
  public void addTimerListener(TimerListener listener) {
    listeners.addElement(listener);
  }

  /**
   * リスナーを削除します.
   *
   * @param listener 削除するリスナー.
   */
  public void removeTimerListener(TimerListener listener) {
    listeners.removeElement(listener);
  }

  /**
   * リスナーをすべて削除します.
   */
  public void removeAllTimerListener() {
    listeners.removeAllElements();
  }

  // 微調整用.

  /**
   * 実行間隔を設定します.
   * @param interval 実行間隔.
   */
  public void setInterval(int interval) {
    this.interval = interval;
  }

  /**
   * 実行間隔を取得します.
   * @return int 実行間隔.
   */
  public int getInterval() {
    return interval;
  }


  //::以下メインメソッド.

  /**
   * タイマーを起動します.
   * 既に起動済みだった場合でも,特に制限は行いません.
   */
  public void startTimer() {
    // Each call starts a new loop thread; a second call runs two loops sharing the same exit flag
    // and Caller.
    // Cleared here, before the thread runs, so a stopped Timer can be started again and a stop
    // right after the start is not lost.
    exit = false;
    thread = new Thread(this);
    thread.start();
  }

  /**
   * タイマーを停止します.
   * タイマーは終了しても,すでにコールバックされたリスナーが
   * 実行中の場合は,その作業を中止しません.
   */
  public void stopTimer() {
    finish();
  }

  public void finish() {
    // Checked only after each sleep, so the loop ends up to one interval later; in once mode it is
    // not checked at all.
    exit = true;
  }



  private final void invoke() {
    new Thread(caller).start();
  }

  private final void sleep() {
    try {
      // An interrupt only cuts the wait short; a tick still follows.
      Thread.sleep(interval);
    } catch (InterruptedException e) {
      System.out.println("interrupted...");
    }
  }


  public void run() {

    if (once) { // 一回限りの場合.
      sleep();
      invoke();
      return;
    }

    // 繰り返し動作する場合.
    while (!exit) {
      sleep();
      // A tick is skipped, not queued, while the previous call is still running.
      if (!caller.isWorking()) {// 動作し終えたか...?
        invoke();
      } else { // まだ動いている
        // The warning is printed only once per Timer.
        if (!late) {
          System.out.println("CPU doesn't catch up with your work.");
          late = true;
        }
      }// if
    }// while
  }

  class Caller implements Runnable{

    boolean working = false;

    /**
     * Synchronized so a flag set on the caller thread is seen by the timer thread.
     */
    synchronized boolean isWorking() {
      return working;
    }

    synchronized void setWorking(boolean flag) {
      working = flag;
    }

    public void run() {

      setWorking(true);

      try {
        Enumeration li = listeners.elements();
        while (li.hasMoreElements()) {
          TimerListener listener = (TimerListener) li.nextElement();
          listener.goodMorning();
        }
      } finally {
        setWorking(false);
      }
    }
  }

  public static void main(String[] args) {

    new Timer(new TimerListener() {
      int a = 0;
      public void goodMorning() {
        a += 100;
        System.out.println("time!  : " + a);
      }
    }, 100).startTimer();

  }

}
