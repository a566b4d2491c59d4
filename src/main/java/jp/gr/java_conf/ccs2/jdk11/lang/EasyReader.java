/*
 * Reads a text file one line ahead: each read returns the line fetched before and fetches the
 * next, so isEOF is known without reading.
 */
package jp.gr.java_conf.ccs2.jdk11.lang;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * ファイルを1行ずつ読み込みます.
 * 読めない場合はRuntimeExceptionを投げます.
 */
public class EasyReader extends AbstractReader {

  protected BufferedReader reader;
  /** 先読みした次の行. 終わりならnull. */
  protected String next;

  /**
   * コンストラクタ.
   *
   * @param fileName 読み込むファイル名.
   */
  public EasyReader(String fileName) {
    try {
      reader = new BufferedReader(new FileReader(fileName));
      // An empty file leaves next null, so isEOF is true at once.
      next = reader.readLine();
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  public String read() {
    String line = next;
    try {
      next = reader.readLine();
      // Closed as soon as the last line has been prefetched.
      if (next == null) reader.close();
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
    return line;
  }

  public boolean isEOF() {
    return next == null;
  }

}
