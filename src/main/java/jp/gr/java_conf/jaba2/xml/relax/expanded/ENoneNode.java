package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * 何にも一致しない. これを直接の子に持つルールはNoneになる.
 */
public class ENoneNode extends ENode {
}
