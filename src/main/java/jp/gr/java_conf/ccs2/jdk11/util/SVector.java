/*
 * Adapts Vector to GenericContainer: each underscore method forwards to the Vector method of the
 * same name, so one object works both as a Vector and through the interface.
 */
package jp.gr.java_conf.ccs2.jdk11.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 汎用的に使えるコンテナクラスのユーティリティです.
 * VectorをGenericContainerとして扱えるようにします.
 */
public class SVector extends Vector implements GenericContainer{

    public void _addElement(Object obj) {
        addElement(obj);
    }

    public void _removeElement(Object obj) {
        removeElement(obj);
    }

    public void _removeAllElements() {
        removeAllElements();
    }

    public boolean _isEmpty() {
        return isEmpty();
    }

    public Enumeration _elements() {
        return elements();
    }

    public int _size() {
        return size();
    }

    public boolean _contains(Object obj) {
        return contains(obj);
    }

}
