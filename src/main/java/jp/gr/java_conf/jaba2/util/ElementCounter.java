/*
 * Thread-safe per-name counter; names never added count as zero.
 */
package jp.gr.java_conf.jaba2.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 名前ごとの出現数. 複数のスレッドから共有される.
 */
public class ElementCounter {
  private Map counts_ = new HashMap();

  public synchronized void add(String name) {
    // getCount runs under the same lock, so the read and the increment happen as one step.
    counts_.put(name, Integer.valueOf(getCount(name) + 1));
  }

  public synchronized int getCount(String name) {
    Integer count = (Integer)counts_.get(name);
    return (count == null ? 0 : count.intValue());
  }
}
