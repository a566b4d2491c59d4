/*
 * Table-driven handler that maps a TeX command to one MathML element, optionally wraps each
 * argument in its own tag, and emits fixed text before and after. Specs have the form
 * "tag@attributes". getCopy makes a fresh instance that shares the configured arrays, and reorders
 * the command's arguments in info by indexies. The visitor then calls onCommandBegin, one
 * onArgumentBegin/onArgumentEnd pair per argument, and onCommandEnd.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.CommandContent;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.TagUtil;

/**
 * SimpleCommandHandler
 */
public class SimpleCommandHandler implements MathMLCommandHandler {
  protected String cmdTag;
  protected String[] argTags;
  protected String[] argAttrs;
  protected String preChar;
  protected String postChar;
  protected String attribute;
  protected int[] indexies;

  public SimpleCommandHandler(String cmdSpec, String[] argSpecs) {
    this(cmdSpec, argSpecs, null, null, null);
  }

  /**
   * メインコンストラクタ．各パラメータを指定します．
   * 
   * @param cmdSpec   出力するMathML用コマンド（"タグ@属性"の形式）
   * @param argSpecs  各引数を囲むMathMLタグ（"タグ@属性"の形式）を配列で．不要ならnullを指定します．
   * @param indexies  引数の並べ替え順．不要ならnullを指定します．
   * @param preChar   出力処理の前に出力される文字列
   * @param postChar  出力処理の後に出力される文字列
   */
  public SimpleCommandHandler(
      String cmdSpec, String[] argSpecs, int[] indexies, String preChar, String postChar) {
    this.indexies = indexies;

    this.preChar = preChar;
    this.postChar = postChar;

    // "mfrac@a" gives tag "mfrac" and attribute "a"; the attribute is kept only when there are
    // exactly two pieces, so "a@b@c" gives tag "a" and no attribute.
    String[] cmdArray = StringUtil.split(cmdSpec, "@");
    this.cmdTag = cmdArray[0];
    if (cmdArray.length == 2) {
      this.attribute = cmdArray[1];
    }

    // With no argument specs argTags stays null, and getArgNumber then reports zero.
    if (argSpecs == null || argSpecs.length == 0) return;

    this.argTags = new String[argSpecs.length];
    this.argAttrs = new String[argSpecs.length];
    for (int i = 0; i < argTags.length; i++) {
      String[] argArray = StringUtil.split(argSpecs[i], "@");
      this.argTags[i] = argArray[0];
      if (argArray.length == 2) {
        this.argAttrs[i] = argArray[1];
      }
    }
  }

  protected SimpleCommandHandler() {
  }

  /**
   * オプションが存在するか．
   */
  public boolean hasOption() {
    return false;
  }

  public void onOption(MathMLVisitor visitor) {
  }

  public int getArgNumber() {
    if (argTags == null)
      return 0;
    else
      return argTags.length;
  }

  public boolean isTextMode() {
    return false;
  }

  /**
   * Position of the argument being written; onArgumentEnd advances it, so begin and end calls must
   * alternate for each argument. A new copy starts at zero.
   */
  int argIndex = 0;

  public void onCommandBegin(MathMLVisitor visitor) {
    if (!StringUtil.isNull(preChar))
      visitor.addString(TagUtil.tab(visitor) + preChar);
    // When isNull holds for the tag, only preChar is written and the arguments are output with no
    // enclosing element.
    if (StringUtil.isNull(cmdTag)) {
      // do nothing;
    } else {
      // A command with no arguments becomes a single empty element, which is why onCommandEnd
      // writes nothing for it.
      if (getArgNumber() == 0) {
        visitor.addString(TagUtil.makeEmptyTag(visitor, cmdTag, attribute));
      } else {
        visitor.addString(TagUtil.makeBtagWithAttrs(visitor, cmdTag, attribute));
        argIndex = 0;
      }
    }
  }

  public void onCommandEnd(MathMLVisitor visitor) {
    // postChar is written only in the else branch, so it is left out for commands with no
    // arguments or no tag.
    if ((getArgNumber() == 0) || StringUtil.isNull(cmdTag)) {
      // do nothing;
    } else {
      visitor.addString(TagUtil.makeEtag(visitor, cmdTag));
      if (!StringUtil.isNull(postChar))
        visitor.addString(TagUtil.tab(visitor) + postChar);
    }
  }

  public void onArgumentBegin(MathMLVisitor visitor) {
    String tag = argTags[argIndex];

    if (StringUtil.isNull(tag)) {
      // do nothing
    } else {
      visitor.addString(TagUtil.makeBtagWithAttrs(visitor, tag, argAttrs[argIndex]));
    }
  }

  public void onArgumentEnd(MathMLVisitor visitor) {
    String tag = argTags[argIndex];

    if (StringUtil.isNull(tag)) {
      // do nothing
    } else {
      visitor.addString(TagUtil.makeEtag(visitor, tag));
    }
    ++argIndex;
  }

  public String toString() {
    String ret = "MathML [" + cmdTag + "] ";
    if (!StringUtil.isNull(attribute))
      ret += "[" + attribute + "] ";

    if (argTags == null || argTags.length == 0) return ret;

    for (int i = 0; i < argTags.length; i++) {
      ret += ("\n");
      ret += ("ARG:" + argTags[i] + " ");
      if (!StringUtil.isNull(argAttrs[i])) ret += ("[" + argAttrs[i] + "] ");
    }
    if (indexies != null) {
      String s = "";
      for (int i = 0; i < indexies.length; i++) {
        // Indexes are joined with no separator, so {1, 0} shows as ARRANGE{10}.
        s += indexies[i];
      }
      ret += ("\nARRANGE{" + s + "}");
    }
    if (!StringUtil.isNull(preChar))
      ret += ("\nPRE:" + preChar);
    if (!StringUtil.isNull(postChar))
      ret += ("\nPST:" + postChar);
    return ret;
  }

  /**
   * The arrays are shared between instances, not cloned, so they must not be changed after
   * construction.
   */
  protected void copyFrom(SimpleCommandHandler another) {
    // copy what can be shared.
    this.cmdTag = another.cmdTag;
    this.attribute = another.attribute;
    this.argTags = another.argTags;
    this.argAttrs = another.argAttrs;
    this.indexies = another.indexies;
    this.preChar = another.preChar;
    this.postChar = another.postChar;
  }

  /**
   * オブジェクト共用のために．
   */
  public MathMLCommandHandler getCopy(CommandContent info) {
    SimpleCommandHandler copy = new SimpleCommandHandler();
    copy.copyFrom(this);
    // The arguments in info are reordered here, before the copy is returned and used.
    arrangeArgsIndexies(info);
    return copy;
  }

  protected void arrangeArgsIndexies(CommandContent info) {
    if (indexies == null)
      return;
    else
      info.arrangeArguments(indexies);
  }

}
