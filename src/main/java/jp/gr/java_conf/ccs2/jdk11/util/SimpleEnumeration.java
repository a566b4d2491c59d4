/*
 * Walks an array from index 0 up to length - 1, and setHeadPosition rewinds it for another pass.
 */
package jp.gr.java_conf.ccs2.jdk11.util;

import java.util.Enumeration;

/**
 * シンプルなEnumerationです.
 */
public class SimpleEnumeration implements Enumeration{

  /**
   * Index of the next element to return; nextElement moves it forward and setHeadPosition resets
   * it to 0.
   */
  int count = 0;
  Object o[];
  int length = 0;

  SimpleEnumeration(Object _o[]) {
    if (_o == null)
      System.out.println("no objects. in SimpleEnumeration.");
    o = _o;
    length = o.length;
  }

  SimpleEnumeration(Object _o[], int size) {
    if (_o == null)
      System.out.println("no objects. in SimpleEnumeration.");
    o = _o;
    // Only the first size slots are enumerated, e.g. a 10-slot array with size 3 yields o[0] to
    // o[2].
    length = size;
  }

  public SimpleEnumeration(Object _o) {
    if (_o == null)
      System.out.println("no objects. in SimpleEnumeration.");
    this.o = new Object[1];
    o[0] = _o;
    length = 1;
  }


  public Object nextElement() {
    count ++;
    // Has no bounds check of its own; callers rely on hasMoreElements first.
    return o[count-1];
  }

  public boolean hasMoreElements() {
    if (count < length) return true;
    return false;
  }

  public void setHeadPosition() {
    count = 0;
  }

}
