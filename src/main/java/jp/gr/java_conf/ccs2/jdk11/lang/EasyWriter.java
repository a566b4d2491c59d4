/*
 * Writes text to a file through a PrintWriter and turns open errors into RuntimeException; print
 * and println only buffer until flush or close.
 */
package jp.gr.java_conf.ccs2.jdk11.lang;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * ファイルに書き込みます.
 * 書けない場合はRuntimeExceptionを投げます.
 */
public class EasyWriter {

  protected PrintWriter writer;

  /**
   * コンストラクタ.
   *
   * @param fileName 書き込むファイル名.
   */
  public EasyWriter(String fileName) {
    try {
      // Without an encoding the platform default charset is used.
      writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * コンストラクタ.
   *
   * @param fileName 書き込むファイル名.
   * @param encoding 文字コード.
   */
  public EasyWriter(String fileName, String encoding) {
    try {
      // An unknown encoding name raises UnsupportedEncodingException, which is an IOException, so
      // it also becomes RuntimeException.
      writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), encoding));
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  public void print(String str) {
    writer.print(str);
  }

  public void println(String str) {
    writer.println(str);
  }

  public void flush() {
    writer.flush();
  }

  public void close() {
    // Closing also flushes buffered text.
    writer.close();
  }

}
