package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import jp.gr.java_conf.ccs2.jdk11.util.TreeStructure;

/**
  * 数式ツリーの要素.
  */
public interface Element extends TreeStructure {
}
