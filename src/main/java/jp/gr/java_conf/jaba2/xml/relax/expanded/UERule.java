package jp.gr.java_conf.jaba2.xml.relax.expanded;

/**
 * occursの計算. occurs: 1 一つ, 2 ゼロか一つ, 3 一つ以上, 4 ゼロ以上.
 */
public final class UERule {
  /**
   * occurs aの項目をoccurs bのグループに入れたときのoccurs
   */
  public static int unifyOccurs(int a, int b) {
    if (a == 1) return b;
    if (b == 1 || a == b) return a;
    return 4;
  }

  /**
   * occurs bの項目をoccurs aのグループに, 自分のoccursなしで入れてよいか
   * (bを入れてもaが変わらないか)
   */
  public static boolean canUnification(int a, int b) {
    return unifyOccurs(b, a) == a;
  }
}
