package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import jp.gr.java_conf.ccs2.tool.tex2sdoc.MacroManager;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.TeXUtil;

/**
 * TeX-MathML 変換ツール
 *
 */
public class TeX2MathML {

    /**
     *  TeX 形式の数式を MathML のソースコードに変換します。
     *
     */
    public String translate(String source)
        throws TeX2MathMLException {
        // Steps run in this order: normalise, expand macros, escape Unicode, then parse. Macro
        // output therefore also goes through escaping.
        source = TeXUtil.prepareTeXSource(source);
        if (getMacroManager() != null) {
            source = getMacroManager().expandMacro(source);
        }
        source = EscapeUnicode.escape(source);
        // The visitor is created once and reused; its output settings are copied from this object
        // on every call.
        MathMLVisitor builder = getVisitor();
        builder.setOneline(isOneline());
        builder.setEntity(isEntity());
        builder.setNameSpace(getNameSpace());
        builder.setMathMLURI(getMathMLURI());
        // Parser and token errors carry a position. An InternalError raised from the visitor has
        // none, so it is reported as row and column -1.
        try {
          getCenter().traverse(
              getObjectTree(source), builder);
        } catch (ParseException e) {
          throw new TeX2MathMLException(
              source, e.getMessage(), e.getErrorRows(), e.getErrorCols());
        } catch (TokenMgrError e) {
          throw new TeX2MathMLException(
              source, e.getMessage(), e.getErrorRows(), e.getErrorCols());
        } catch (InternalError e) {
          throw new TeX2MathMLException(
              source, e.getMessage(), -1, -1);
        }

        // The log is read before getCode, which only formats the buffer.
        log = builder.getLog();
        return builder.getCode();
    }
    /**
     *  TeX 形式の数式を MathML のソースコードに変換します。(内部用)
     *
     */
  public String translate_gen(String source, MathMLVisitor parent) throws ParseException {
    // Nested translation skips macro expansion and Unicode escaping and lets ParseException
    // propagate. It returns the body without the math wrapper and overwrites log with the nested
    // visitor's log.
    MathMLVisitor builder = new MathMLVisitor(parent);
    source = TeXUtil.prepareTeXSource(source);
    getCenter().traverse(getObjectTree(source), builder);
    log = builder.getLog();
    return builder.getInsiderCode();
  }

  /** 改行・インデントモード */
  protected boolean oneline = false;

  /**
   * 改行・インデントモードを変更します。
   *
   * @param oneline  改行・インデントしない場合は <tt>true</tt>
   */
  public void setOneline(boolean oneline) {
    this.oneline = oneline;
  }

  /**
   * 改行・インデントモードか調べます。
   *
   * @return 改行・インデントしない場合は <tt>true</tt>
   */
  public boolean isOneline() {
    return oneline;
  }

  /** 実体参照モード */
  protected boolean entity = false;

  /**
   * 実体参照モードを設定します。
   *
   * @param entity  実体参照モードにしたいなら <b>true</b>
   */
  public void setEntity(boolean entity) {
    this.entity = entity;
  }

  /**
   * 実体参照モードか調べます。
   *
   * @return 実体参照モードなら <b>true</b>
   */
  public boolean isEntity() {
    return entity;
  }

  /** 名前空間 */
  protected String nameSpace = null;

  /**
   * 名前空間を設定します。
   *
   * @param nameSpace  名前空間
   */
  public void setNameSpace(String nameSpace) {
    // The prefix is stored as given; MathMLVisitor.setNameSpace appends the colon.
    this.nameSpace = nameSpace;
  }

  /**
   * 名前空間を取得します。
   *
   * @return 名前空間
   */
  public String getNameSpace() {
    return nameSpace;
  }

  /** MathML の URI */
  protected String mathmlUri = "http://www.w3.org/1998/Math/MathML";

  /**
   * MathML の URI を設定します。
   *
   * @param uri  URI
   */
  public void setMathMLURI(String uri) {
    this.mathmlUri = uri;
  }

  /**
   * MathML の URI を取得します。
   *
   * @return MathML の URI
   */
  public String getMathMLURI() {
    return mathmlUri;
  }

  /** 定義済みマクロマネージャオブジェクト */
  protected MacroManager macros;

  /**
   * 数式中のマクロを展開するためのマクロマネージャオブジェクトを設定します。
   *
   * @param m  マクロマネージャオブジェクト
   */
  public void setMacroManager(MacroManager m) {
    macros = m;
  }

  /**
   * 数式中のマクロを展開するためのマクロマネージャオブジェクトを取得します。
   *
   * @return マクロマネージャオブジェクト
   */
  public MacroManager getMacroManager() {
    return macros;
  }


  /** エラーログ */
  protected String log = "";
  /** MathML を構築する Visitor */
  protected MathMLVisitor visitor;
  /** TeX-MathML 変換ツールの中核機 */
  protected TeXSourceVisitorCenter center;

  /**
   * 最後のログ出力を取得します。
   *
   * @return エラーログ
   */
  public String getLog() {
      return log;
  }

  /**
   * 構築ツールの中核機であるセンターを取得します。
   *
   * @return TeX-MathML 変換ツールの中核機
   */
  public TeXSourceVisitorCenter getCenter() {
      // Created on first use and reused afterwards.
      if (center == null) {
          center = new TeXSourceVisitorCenter();
      }
      return center;
  }

  /**
   *  MathML を構築する Visitor を取得します。
   *
   */
  public MathMLVisitor getVisitor() {
      if (visitor == null) {
          visitor = new MathMLVisitor();
      }
      return visitor;
  }

    /**
     * TeX 形式のソースコードを TeX-Object ツリーに変換します。
     *
     * @param source  TeX 形式のソースコード
     * @return <code>source</code> のツリーで表現された TeX-Object ツリー
     */
    public Expression getObjectTree(String source)
        throws ParseException {
        return new TeXFormula(source).getExpression();
    }

}
