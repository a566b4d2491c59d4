/*
 * A callback that a Timer calls on a separate thread at each interval.
 */
package jp.gr.java_conf.ccs2.jdk11.util;

/**
 * タイマー起動用のリスナです.
 */
public interface TimerListener {

  public void goodMorning();

}
