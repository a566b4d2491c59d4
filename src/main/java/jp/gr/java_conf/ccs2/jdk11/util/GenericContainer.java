/*
 * Container operations under underscore-prefixed names: add, remove one or all, emptiness,
 * enumeration, size and membership.
 */
package jp.gr.java_conf.ccs2.jdk11.util;

import java.util.Enumeration;

/**
 * 汎用的なコンテナのインターフェースです.
 */
public interface GenericContainer {

  public void _addElement(Object obj);

  public void _removeElement(Object obj);

  public void _removeAllElements();

  public boolean _isEmpty();

  public Enumeration _elements();

  public int _size();

  public boolean _contains(Object obj);

}
