/*
 * Holds brace contents and the end position.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc;

/**
 * TeXUtil.parseMatchedBraceの結果です.
 */
public class ArgumentInfo {

  /** 各括弧の中身. */
  public String[] contents;
  /** 最後の閉じ括弧の次の位置. */
  public int endPos;

  /**
   * firstOff is not stored; lastOff becomes endPos.
   */
  public ArgumentInfo(String[] contents, int firstOff, int lastOff) {
    this.contents = contents;
    this.endPos = lastOff;
  }

}
