package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 文字と子の混在
 */
public class EMixedNode extends ENode {
}
