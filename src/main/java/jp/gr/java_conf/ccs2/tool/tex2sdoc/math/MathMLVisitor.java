/*
 * Builds MathML text from callbacks made while a parsed TeX expression tree is traversed.
 * Identifiers, operators and numbers become mi, mo and mn elements. Groups and scripts push their
 * closing tag onto endStack for expressionEnd to pop, while commands and environments go to
 * handlers looked up in tables. All output lands in one StringBuffer, so init must run before any
 * callback, and getCode wraps the result in a math element. The curTab counter is raised and
 * lowered by each begin/end pair to drive indentation, and in text state content is written as
 * plain text, with $-delimited parts translated by a nested visitor.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import java.util.Stack;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.TeXUtil;

/**
 * TeX-Expression オブジェクトツリーを訪問しながら MathML を構築します。
 *
 */
public class MathMLVisitor implements TeXSourceVisitor, OutputState {

    /**
     *  ビルダを初期化します。
     *
     */
    public MathMLVisitor() {
        super();
    }

    /**
     *  ビルダを初期化します。<br>
     *  引数のビルダ設定を継承します。
     *
     *  @param   parent  ビルダ
     */
    protected MathMLVisitor(MathMLVisitor parent) {
        // Copies the parent's output settings so that a nested translation formats the same way as
        // the enclosing one.
        super();
        setOneline(parent.isOneline());
        setEntity(parent.isEntity());
        setNameSpace(parent.getNameSpace());
        setMathMLURI(parent.getMathMLURI());
        // Starting one level past the parent's current depth lines nested output up inside the
        // parent's indentation, since TagUtil.tab adds startTab to curTab.
        setStartTab(parent.getCurrentTab() + 1);
    }

    /** MathML の URI */
    protected String mathmlUri = "http://www.w3.org/1998/Math/MathML";
    /** 名前空間 */
    protected String nameSpace = null;

    /**
     * MathML の URI を設定します。
     *
     * @param mathmlUri  URI
     */
    public void setMathMLURI(String mathmlUri) {
        this.mathmlUri = mathmlUri;
    }

    /**
     * MathML の URI を取得します。
     *
     * @return MathML の URI
     */
    public String getMathMLURI() {
        return mathmlUri;
    }

    /**
     * XML の URI を取得します。
     *
     * @return MathML の URI
     */
    public String getXMLURI() {
        return getMathMLURI();
    }

    /**
     * 名前空間を設定します。
     *
     * @param nameSpace  名前空間
     */
    public void setNameSpace(String nameSpace) {
        // A null argument is ignored, so the previously set prefix (null by default) stays in
        // effect.
        if (nameSpace == null) {
            return;
        }
        // TagUtil prepends this value straight to element names, so "m" is stored as "m:" to give
        // "<m:mi>", while "m:" is kept as is.
        if (nameSpace.indexOf(":") != -1) {
            this.nameSpace = nameSpace;
        } else {
            this.nameSpace = nameSpace + ":";
        }
    }

    /**
     * 名前空間を取得します。
     *
     * @return 名前空間
     */
    public String getNameSpace() {
        return nameSpace;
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

    /** 改行・インデントモード */
    boolean oneline = false;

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

    /**
     * MathML のソースコード全体を取得します。
     *
     * @return MathML のソースコード全体
     */
    public String getCode() {
        // Closes any pending interrupt tags, then resets curTab to 0 so the math start and end
        // tags sit at startTab alone, one level outside the content that init indented at level 1.
        flushInterruptTag();
        curTab = 0;
        return TagUtil.makeBtagWithURI(this, "math", getMathMLURI())
            + buffer.toString()
            + TagUtil.makeEtag(this, "math");
    }

    /**
     * 本クラス以外で MathML の断片を取得します。
     *
     * @return MathML ソースコードの断片
     */
    protected String getInsiderCode() {
        // Returns the buffer without the math wrapper so that translate_gen can splice the
        // fragment into a parent visitor's output.
        flushInterruptTag();
        return buffer.toString();
    }

    /** ソースコードの生成中に発生したエラーログ */
    protected String log = "";
    /** ソースコード生成用バッファ */
    protected StringBuffer buffer;
    /** インデントの初期値 */
    protected int startTab = 1;
    /** インデントの確認用カウンタ */
    protected int curTab = 0;
    /** 閉じタグのバッファ */
    protected Stack endStack = new Stack();
    /** コマンドハンドラのバッファ */
    protected Stack handlerStack = new Stack();

    /**
     * 構築中に発生したエラーログを取得します。
     *
     * @return 構築中に発生したエラーログ
     */
    public String getLog() {
        return log;
    }

    /**
     * TeX-Expression オブジェクトツリーから MathML のソースコードを構築する準備を行います。<br>
     * (内部バッファの初期化など)
     *
     */
    public void init() {
        // Clears every stack and starts a fresh buffer, so output and log entries from an earlier
        // traversal are discarded; curTab 1 indents content one level inside the math element.
        endStack.removeAllElements();
        handlerStack.removeAllElements();
        interruptStack.removeAllElements();
        interruptTab.removeAllElements();
        textState = false;
        curTab = 1;
        log = "";
        buffer = new StringBuffer();
    }

    /**
     * identifier 型の文字列を解析しようとします。
     *
     * @param  str  識別子の文字列
     */
    public void identifier(String str) throws ParseException {
        if (isTextState()) {
            textOutput(str);
            return;
        }
        // Each character gets its own element, so "ab" yields <mi>a</mi> followed by <mi>b</mi>.
        for (int i = 0; i < str.length(); i++) {
            identifier_gen(str.substring(i, i + 1));
        }
    }

    /**
     * identifier 型の文字列を解析しようとします。
     *
     * @param  str  識別子の文字列
     */
    void identifier_gen(String str) {
        addString(TagUtil.makeTag(this, "mi", str));
    }

    /**
     * operator 型の文字列を解析しようとします。
     *
     * @param  str  演算子の文字列
     */
    public void operator(String str) throws ParseException {
        if (isTextState()) {
            textOutput(str);
            return;
        }
        // perse as symbol.
        String op =
            MathMLTransTable.transCharacter(str, isEntity());
        // An operator missing from the table is reported on standard error and written out
        // literally inside mo.
        if (op == null) {
            System.err.println("[" + str + "] is not defined.");
            op = str;
        }
        addString(TagUtil.makeTag(this, "mo", op));
    }

    /**
     * 文字列が number であることを宣言します。
     *
     * @param  str  数値の文字列
     */
    public void number(String str) throws ParseException {
        if (isTextState()) {
            textOutput(str);
            return;
        }
        addString(TagUtil.makeTag(this, "mn", str));
    }

    /**
     *  環境型の MathML ソースコード断片を構築しようとします。
     *
     *  @param   extag  環境型
     */
    public void environment(EnvironmentContent extag) throws ParseException {
        if (isTextState()) {
            textOutput(extag.getContent());
            return;
        }
        // With no handler for the environment nothing is written. Otherwise the content is
        // produced one level deeper than the begin and end parts.
        MathMLEnvHandler handler = MathMLEnvTable.getHandler(extag);
        if (handler != null) {
            handler.onEnvBegin(this);
            incTab();
            handler.onContentOut(this);
            decTab();
            handler.onEnvEnd(this);
        }
    }

    /**
     *  コマンド型の MathML ソースコード断片の構築を開始します。
     *
     *  @param   cmtag  命令型
     */
    public void commandBegin(CommandContent cmtag) throws ParseException {
        if (isTextState()) {
            textOutput(cmtag.getContent());
            return;
        }
        MathMLCommandHandler handler = MathMLCommandTable.getHandler(cmtag);
        // The handler is pushed so that commandOption, argBegin and argEnd can peek at it and
        // commandEnd can pop it; the incTab here is undone by the decTab in commandEnd.
        if (handler != null) {
            handler.onCommandBegin(this);
            handlerStack.push(handler);
            // コマンド引数の出力と終了は各コマンドハンドラの仕事。
            incTab();
        } else {
           // Null is still pushed to keep the later commandEnd pop balanced; that pop then does
           // nothing, matching the absence of an incTab on this path.
           handlerStack.push(null);
           // コマンド名の変換処理。
           String com = cmtag.getContent();
           // first, search characters.
           String result = MathMLTransTable.transCharacter(com, isEntity());
           // Fallback order is character table (as mo), Greek table, function table (both as mi),
           // entity table (as mi, logged), and finally the raw name as mtext, also logged.
           if (result != null) {
               // add operator
               addString(TagUtil.makeTag(this, "mo", result));
               return;
           }
           result = MathMLTransTable.transGreek(com, isEntity());
           if (result != null) {
               identifier_gen(result);
               return;
           }
           result = MathMLTransTable.transFunction(com, isEntity());
           if (result != null) {
               identifier_gen(result);
               return;
           }
           // For a command named foo this looks up "&foo;"; a result different from the reference
           // itself means the entity is known.
           String ename = "&" + com + ";";
           result = MathMLTransTable.transEntity(ename);
           if (result != null && !result.equals(ename)) {
               log("unknown character [" + com
                   + "] : found in MathMLEntities.");
               identifier_gen(TagUtil.transEntity(this, ename));
               return;
           }
           addString(TagUtil.makeTag(this, "mtext", com));
           log("unknown command [" + com + "] : not found MathMLEntities and TeX2MathML tables.");
        }
    }

    /**
     *  コマンドオプションを出力します。
     */
    public void commandOption() throws ParseException {
        // Only a handler that declares an option may receive one; anything else raises
        // InternalError, which TeX2MathML.translate turns into a TeX2MathMLException at row and
        // column -1.
        MathMLCommandHandler handler = (MathMLCommandHandler) handlerStack.peek();
        if (handler != null && handler.hasOption()) {
            handler.onOption(this);
        } else {
            throw new InternalError("[" + (handler == null ? null : handler.getClass().getName())
                + "] gone wrong way, at commandOption in MathMLVisitor.");
        }
    }

    /**
     * expression の <b>{</b> を処理します。
     *
     */
    public void expressionBegin() {
        if (isTextState()) {
            return;
        }
        // The matching closing tag is pushed here and popped by expressionEnd, so begin and end
        // tags nest the same way the braces do.
        addString(TagUtil.makeBtag(this, "mrow"));
        endStack.push(TagUtil.makeEtag(this, "mrow"));
        incTab();
    }

    /**
     * expression の <b>^,</b> を処理します。
     *
     */
    public void expressionSubsupBegin () {
        if (isTextState()) {
            return;
        }
        addString(TagUtil.makeBtag(this, "msubsup"));
        endStack.push(TagUtil.makeEtag(this, "msubsup"));
        incTab();
    }

    /**
     * expression の <b>,</b> を処理します。
     *
     */
    public void expressionSubBegin () {
        if (isTextState()) {
            return;
        }
        addString(TagUtil.makeBtag(this, "msub"));
        endStack.push(TagUtil.makeEtag(this, "msub"));
        incTab();
    }

    /**
     * expression の <b>,^</b> を処理します。
     *
     */
    public void expressionSupBegin() {
        if (isTextState()) {
            return;
        }
        addString(TagUtil.makeBtag(this, "msup"));
        endStack.push(TagUtil.makeEtag(this, "msup"));
        incTab();
    }

    /**
     * expression の <b>}</b> を処理します。
     *
     */
    public void expressionEnd() {
        if (isTextState()) {
            return;
        }
        // Pending interrupt tags are closed before the group's own end tag so they stay inside it.
        // decTab then brings the end tag back to the level its begin tag was written at: a begin
        // written at level n leaves curTab at n+1, and this returns it to n.
        flushInterruptTag();
        decTab();
        addString((String) endStack.pop());
    }

    /**
     * コマンドの引数を開始します。
     *
     */
    public void argBegin() {
        // The handler writes before incTab, so its argument wrapper sits at the outer level and
        // the argument body one level deeper.
        MathMLCommandHandler handler = (MathMLCommandHandler) handlerStack.peek();
        if (handler != null) {
            handler.onArgumentBegin(this);
        }
        incTab();
    }

    /**
     * コマンドの引数を終了します。
     *
     */
    public void argEnd() {
        // Here decTab runs before the flush, unlike expressionEnd. The curTab - 1 threshold in
        // flushInterruptTag still catches tags registered inside this argument.
        decTab();
        MathMLCommandHandler handler = (MathMLCommandHandler) handlerStack.peek();
        if (handler != null) {
            flushInterruptTag();
            handler.onArgumentEnd(this);
        }
    }

    /**
     * コマンドを終了します。
     *
     */
    public void commandEnd() {
        // Popping here balances the push in commandBegin; for a real handler, interrupt tags are
        // flushed and the tab raised in commandBegin is lowered before the handler writes its end.
        MathMLCommandHandler handler = (MathMLCommandHandler) handlerStack.pop();
        if (handler != null) {
            flushInterruptTag();
            decTab();
            handler.onCommandEnd(this);
        }
    }

    /** コマンドハンドラが中断タグを登録するスタック */
    protected Stack interruptStack = new Stack();
    /** 中断タグを登録したときのインデント */
    protected Stack interruptTab = new Stack();

    /**
     *  コマンドハンドラから中断タグを登録します。
     *
     * @param tag  中断タグ
     */
    public void registInterruptTag(String tag) {
        // The level at registration is recorded so that flushInterruptTag closes the tag only when
        // the group or argument containing it ends; incTab nests the following content inside the
        // tag.
        interruptStack.push(tag);
        interruptTab.push(new Integer(curTab));
        incTab();
    }

    /**
     * 今終わるグループか引数の中で登録された中断タグを閉じます。
     *
     */
    protected void flushInterruptTag() {
        if (interruptStack.isEmpty()) {
            return;
        }
        // Example: a tag registered at curTab 4 raises curTab to 5. When a group ending at 5
        // flushes, 4 >= 4 holds, so the tag is written and curTab drops to 4. A tag registered at
        // level 2 would stay open, since 2 >= 4 fails.
        while (!interruptStack.isEmpty() && ((Integer) interruptTab.peek()).intValue() >= curTab - 1) {
            addString((String) interruptStack.pop());
            interruptTab.pop();
            decTab();
        }
    }

    /** テキストモード */
    protected boolean textState = false;
    /**
     * テキストモードを設定します。
     *
     */
    public void setTextState(boolean newState) {
        textState = newState;
    }

    /**
     * 現在テキストモードなのか調べます。
     *
     */
    public boolean isTextState() {
        return textState;
    }

    /**
     * 開始インデントを設定します。
     *
     * @param tab  開始インデント
     */
    public void setStartTab(int tab) {
        startTab = tab;
    }

    /**
     * 開始インデントを取得します。
     *
     * @return 開始インデント
     */
    public int getStartTab() {
        return startTab;
    }

    /**
     * 現在のインデントを取得します。
     *
     * @return 現在のインデント
     */
    public int getCurrentTab() {
        return curTab;
    }

    /**
     * インデント修飾子を一段増やします。
     *
     */
    public void incTab() {
        curTab++;
    }

    /**
     * インデント修飾子を一段減らします。
     *
     */
    public void decTab() {
        curTab--;
    }

    /**
     *  エラーログを出力します。
     *
     *  @param  str  エラーログ
     */
    public void log(String str) {
        // Messages accumulate one per line until init clears them; getLog returns the whole text.
        log = log + str + "\n";
    }

    /**
     * テキスト出力
     * $ で囲まれた部分は数式として変換します。
     *
     * @param str 文字列
     */
    public void textOutput(String str) throws ParseException {
        // Without a $ the text is written as one indented line.
        int ts = str.indexOf("$");
        if (ts == -1) {
            addString(TagUtil.tab(this) + str + TagUtil.getLS(this));
            return;
        }
        TeX2MathML t2ml = new TeX2MathML();
        MathMLCommandHandler handler = (MathMLCommandHandler)handlerStack.peek();
        // For "a $x$ b": "a " is written, the current handler's onCommandEnd closes the text
        // element, "x" is stripped of spaces and translated by a nested visitor, onCommandBegin
        // reopens the text element, and the remaining " b" is written after the loop. An odd
        // number of $ raises InternalError.
        do {
            addString(TagUtil.tab(this) + str.substring(0, ts) + TagUtil.getLS(this));
            str = str.substring(ts + 1);

            handler.onCommandEnd(this);

            ts = str.indexOf("$");
            if (ts == -1) {
                throw new InternalError("Can not find another <$>.");
            }

            String formula = str.substring(0, ts);
            formula = StringUtil.replace(formula, " ", "");
            formula = TeXUtil.prepareTeXSource(formula);

            str = str.substring(ts + 1);

            // Passing this visitor as the parent makes the nested output continue at the current
            // indentation.
            addString(t2ml.translate_gen(formula, this));
            handler.onCommandBegin(this);

            ts = str.indexOf("$");
        } while (ts != -1);
        addString(TagUtil.tab(this) + str + TagUtil.getLS(this));
    }

    /**
     * バッファへ文字列を加える
     *
     * @param str String
     */
    public void addString(String str) {
        buffer.append(str);
    }
}
