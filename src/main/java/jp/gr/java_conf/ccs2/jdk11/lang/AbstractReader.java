package jp.gr.java_conf.ccs2.jdk11.lang;

/**
 * 1行ずつ読み込むReaderの基底クラスです.
 */
public abstract class AbstractReader {

  /**
   * 次の1行を返します.
   *
   * @return 読み込んだ行.
   */
  public abstract String read();

  /**
   * 全て読み終わったかどうかを返します.
   *
   * @return 終わりならtrue.
   */
  public abstract boolean isEOF();

}
