/*
 * List that grows on put, padding any gap with null.
 */
package jp.gr.java_conf.jaba2.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 範囲外へのputで, 間をnullで埋めて伸びるリスト
 */
public class LooseList {
  private List list_ = new ArrayList();

  public int size() {
    return list_.size();
  }

  public void put(int index, Object object) {
    // put(3, x) on an empty list adds four nulls, then sets index 3.
    while (list_.size() <= index)
      list_.add(null);
    list_.set(index, object);
  }

  public Object get(int index) {
    return list_.get(index);
  }
}
