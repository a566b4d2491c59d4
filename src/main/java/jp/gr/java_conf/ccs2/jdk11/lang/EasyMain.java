/*
 * Prompts on standard output and reads answers line by line from standard input, putting a default
 * in place of an empty line.
 */
package jp.gr.java_conf.ccs2.jdk11.lang;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 標準入出力で対話するプログラムの基底クラスです.
 */
public class EasyMain {

  static BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

  /**
   * プロンプトを表示して標準入力から1行読み込みます.
   *
   * @param prompt プロンプト.
   * @param def 空行のときの値.
   * @return 読み込んだ行. 入力の終わりではnull.
   */
  public static String read(String prompt, String def) {
    System.out.print(prompt + " : ");
    // The prompt has no line end, so it is flushed to show before readLine blocks.
    System.out.flush();
    try {
      String line = in.readLine();
      // Null means end of input, and an IOException is reported the same way.
      if (line == null) return null;
      if (line.length() == 0) return def;
      return line;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * 文字列を標準出力に表示します.
   *
   * @param str 表示する文字列.
   */
  public static void print(String str) {
    System.out.println(str);
  }

}
