/*
 * Loads a text file of "key=value" lines into a Hashtable and serves it through the ResourceBundle
 * lookup methods. getResourceFile calls readFile to collect each line that EasyReader returns
 * until EOF, then calls parse to split each line at its first '='. If either step fails, it prints
 * a message to stderr and returns null. The loaded table is read-only from the bundle's side:
 * write sends a given table back to the same file name through writeFile and does not change the
 * loaded table.
 */
package jp.gr.java_conf.ccs2.jdk11.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import jp.gr.java_conf.ccs2.jdk11.lang.AbstractReader;
import jp.gr.java_conf.ccs2.jdk11.lang.EasyReader;
import jp.gr.java_conf.ccs2.jdk11.lang.EasyWriter;

/**
 * Hashtableをベースとしたクラスです.
 * ResourceBundleを継承しています.
 * "キー=値" 形式のファイルを読み込んでリソースとして扱います.
 */
public class ResourceFile extends ResourceBundle implements Serializable {

  /**
   * Holds keys (text before the first '=') and String values (text after it); handleGetObject,
   * getKeys, size, isEmpty and dumpAll all read this one table.
   */
  protected Hashtable resourcetable;
  /**
   * The name given to getResourceFile, reported in MissingResourceException and reused by write as
   * its target.
   */
  protected String filename;


  /**
   * ResourceFileのコンストラクタです.
   * インスタンスはgetResourceFile()から取得します.
   *
   * @param resourcetable ResourceFileが読んだテーブル.
   * @param filename ResourceFileが読めなかった場合の例外の引数.
   */
  protected ResourceFile(Hashtable resourcetable, String filename) {
    this.resourcetable = resourcetable;
    this.filename = filename;
  }

  //--------------------------------------------------
  //::プロパティメソッド.
  //--------------------------------------------------

  /**
   * 指定したキーに対応するリソースを返します.
   *
   * @param key リソースのキー.
   * @return 指定したキーに対応するリソース.
   */
  public Object handleGetObject(String key) throws MissingResourceException {

    // A null lookup means the key is absent, so it becomes an exception carrying filename and key
    // instead of a null result.
    Object value = resourcetable.get(key);
    if (value == null) {
      throw new MissingResourceException(
        "no resource? [" + key + "]", filename, key);
    }

    return value;
  }

  /**
   * このResourceFileのキーのEnumerationを返します.
   *
   * @return Enumeration
   */
  public Enumeration getKeys() {
    return resourcetable.keys();
  }

  /**
   * ResourceFileが空かどうかを返します.
   *
   * @return 空ならtrue.
   */
  public boolean isEmpty() {
    return resourcetable.isEmpty();
  }

  /**
   * ResourceFileが持つリソースの数を返します.
   *
   * @return リソースの数
   */
  public int size() {
    return resourcetable.size();
  }

  /**
   * ResourceFile全体をdumpします.
   * 容量が大きい場合,使わないほうが良いです.
   *
   * @return ResourceFile全体を文字列にしたもの.
   */
  public String dumpAll() {

    StringBuffer sb = new StringBuffer();
    Enumeration key = getKeys();
    // An empty table returns "no contents\n" rather than an empty string.
    if (!key.hasMoreElements()) return "no contents\n";
    while (key.hasMoreElements()) {
      String k = (String) key.nextElement();
      // Each entry becomes one line, e.g. key "a" with value "1" gives "a : 1\n"; getString works
      // because parse only stores Strings.
      sb.append(k).append(" : ").append(getString(k)).append("\n");
    }
    return sb.toString();
  }

  /**
   * 指定したHashtableをファイルに書き込みます.
   * 指定するHashtableの値はStringである必要があります.
   *
   * @param hash 書き込むHashtable.
   */
  public void write(Hashtable hash) {
    // Writes to the file this instance was loaded from; resourcetable is left as loaded, so
    // lookups keep returning the old values.
    writeFile(filename, hash);
  }


  //--------------------------------------------------
  //::読み込みメソッド.
  //--------------------------------------------------

  /**
   * ResourceFileのインスタンスを生成します.
   * ResourceFileクラスのコンストラクタはprotectedなので,このメソッドを使って
   * インスタンスを作ります.
   *
   * @param name ResourceFileのファイル名.
   * @return ResourceFile
   */
  public static ResourceFile getResourceFile(String name) {

    // Null here covers both a null name and a RuntimeException while reading; both are reported as
    // "file not found".
    Vector v = readFile(name);
    if (v == null) {
      System.err.println("file not found...[" + name + "]");
      return null;
    }

    // parse returns null only when an exception escapes its loop.
    Hashtable h = parse(name, v);
    if (h == null) {
      System.err.println("parser error...[" + name + "]");
      return null;
    }
    return new ResourceFile (h, name);

  }

  /**
   * ファイルを読み込み,各行を格納したVectorを取得します.
   */
  public static Vector readFile(String name) {

    String line;
    // A null name returns null without trying to open anything.
    if (name == null) return null;

    Vector v = new Vector();

    try {

      AbstractReader rd = new EasyReader (name);
      while (!rd.isEOF()) {
        line = rd.read();
        v.addElement(line);
      }

      return v;

    } catch (RuntimeException e) {
      // Only RuntimeException is caught; the message and exception class are printed, and null
      // tells getResourceFile the read failed.
      System.err.println(e.getMessage());
      System.err.println(
        e.getClass().getName()
        + " in jp.gr.java_conf.ccs2.jdk11.util.ResourceFile ["
        + name + "]");
      return null;
    }
  }


  private static Hashtable parse(String name, Vector v) {

    String line = null;

    Enumeration e = v.elements();
    Hashtable h = new Hashtable();
    // Starts at -1 so that after the increment i is the zero-based index of the current line, used
    // in both messages.
    int i = -1;

    try {

      while (e.hasMoreElements()) {

        i++;
        line = (String) e.nextElement();

        if (line == null || line.length() == 0) continue;
        // Only a '#' in the first column marks a comment; "  #x=1" is parsed as an entry.
        if (line.charAt(0) == '#') continue;

        // Splits at the first '=' only, so "url=a=b" gives key "url" and value "a=b", with
        // surrounding spaces kept. A line with no '=' is reported and skipped without failing the
        // parse.
        int index = line.indexOf("=");
        if (index == -1) {
          System.out.println(name + " : syntax error in " + i);
          continue;
        }

        // For a duplicate key the later line wins, because put replaces the earlier value.
        h.put(line.substring(0, index), line.substring(index+1));

      }
      return h;

    } catch (Exception ex) {
      // line still holds the element that failed, e.g. a non-String element that caused a
      // ClassCastException.
      System.err.println("ERROR : " + line + " : in " + i);
      return null;
    }
  }


  /**
   * Hashtableをファイルに書き込みます.
   * 各エントリを "キー=値" の形式で1行ずつ書き込みます.
   *
   * @param filename 書き込むファイル名.
   * @param h 書き込むHashtable.
   */
  public static void writeFile(String filename, Hashtable h) {

    // A null file name or null table does nothing.
    if (filename == null || h == null) return;

    EasyWriter w = new EasyWriter(filename);

    Enumeration e = h.keys();
    while (e.hasMoreElements()) {
      String k = (String) e.nextElement();
      // Keys and values are cast to String. Lines follow the Hashtable's key order, not the
      // original file order.
      w.println(k + "=" + (String) h.get(k));
    }

    w.flush();
    w.close();

    System.out.println("wrote...");

  }

}
