/*
 * Lowercases only the first character; an empty string throws StringIndexOutOfBoundsException.
 */
package jp.gr.java_conf.jaba2.text;

/**
 * 文字列ユーティリティ
 */
public final class UString {
  /**
   * 先頭の文字を小文字にする
   */
  public static String uncapitalize(String string) {
    return Character.toLowerCase(string.charAt(0)) + string.substring(1);
  }
}
