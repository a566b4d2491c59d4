package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

/**
 * Token[]の中から予期しないTokenが発見された場合の例外を通知するクラスです。<br>
 * You can explicitly create objects of this exception type by
 * calling the method generateParseException in the generated
 * parser.<br>
 * ユーザーがこのクラスのインスタンスを明示的に作成するには、
 * TeXFormulaクラスの<tt>generateParseException</tt>を使用してください。
 *
 */
public class ParseException extends Exception {

    /**
     * この例外の直前にあるTokenです。
     *
     * This is the last token that has been consumed successfully.
     *  If this object has been created due to a parse error,
     *  the token follow this token will (therefore) be the first
     *  error token.
     */
    public Token currentToken;

    /**
     * The next expected token sequences.
     *  These are the token sequences that could follow a given
     *  node in a given state of the input.<br>
     *  次に期待されるTokenの列<br>
     *  この情報は、与えられたノードの直後に続くはずのTokenの列です。
     */
    public int[][] expectedTokenSequences;

    /**
     *  String literal values.<br>
     *  文字列リテラルの値
     */
    public String[] tokenImage;

    /**
     * This constructor is used by
     * the method generateParseException
     * in the generated parser.<br>
     * Calling this constructor generates
     * a new object of this type with the fields
     * "currentToken",
     * "expectedTokenSequences", and
     * "tokenImage" set.  The boolean flag
     * "specialConstructor" is also set to true to
     * indicate that this constructor was used to
     * create this object.<br>
     * This constructor calls its super class with
     * the empty string to force the "toString"
     * method of parent class "Throwable" to
     * print the error message in the form:
     *     ParseException: "<result> of getMessage
     *
     * また、親クラスの<tt>toString</tt>を強制的に<tt>getMessage</tt>の結果を出力させるために、
     * 親に渡す引数はから文字列にしています。
     *
     */
    public ParseException(Token currentTokenVal,
                          int[][] expectedTokenSequencesVal,
                          String[] tokenImageVal)
    {
        // The empty message together with specialConstructor = true makes getMessage build its
        // text from the tokens instead.
        super("");
        specialConstructor = true;
        currentToken = currentTokenVal;
        expectedTokenSequences = expectedTokenSequencesVal;
        tokenImage = tokenImageVal;
    }

    /**
     * The following constructors are for use by you for whatever
     * purpose you can think of.  Constructing the exception in this
     * manner makes the exception behave in the normal way - i.e., as
     * documented in the class "Throwable".  The fields "errorToken",
     * "expectedTokenSequences", and "tokenImage" do not contain
     * relevant information.  The JavaCC generated code does not use
     * these constructors.
     *
     * 以下のコンストラクタは自己目的のために作成されたもの（自由に使っていいよ）です。
     * このようなコンストラクタで例外を作成した場合、その例外は「Throwable」クラスで
     * 述べられているような通常の挙動を示します。つまり、フィールド
     *     "errorToken", "expectedTokenSequences", "tokenImage"
     * は関連情報を持たないということです。
     * JavaCCで生成されたコード自体はこれらのコンストラクタを使用しません。
     *
     */
    public ParseException() {
        super();
        specialConstructor = false;
    }

    /**
     * 例外の概要を記述できるコンストラクタです。
     *
     */
    public ParseException(String message) {
        super(message);
        specialConstructor = false;
    }

    /*
     * This variable determines which constructor was used to create
     * this object and thereby affects the semantics of the
     * "getMessage" method (see below).<br>
     * この変数は、このオブジェクトを生成する際にどのコンストラクタを
     * 使用したかで<tt>getMessage</tt>の動作を変える。
     *
     */
    protected boolean specialConstructor;

    /**
     * 構築中に発生した例外の概要を取得します。
     *
     *  You can customize the format of this method by
     *  overriding method add_escapes.<br>
     *  <tt>add_escapes</tt>を上書きすることで出力フォーマットをカスタマイズできます。
     */
    public String getMessage() {
        // Instances from the other constructors return the plain Throwable message.
        if (!specialConstructor) {
            return super.getMessage();
        }
        String expected = "";
        // maxSize is the length of the longest expected sequence, and that many tokens of the
        // actual input are echoed in the message.
        int maxSize = 0;
        for (int i = 0; i < expectedTokenSequences.length; i++) {
            if (maxSize < expectedTokenSequences[i].length) {
                maxSize = expectedTokenSequences[i].length;
            }
            for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                expected += tokenImage[expectedTokenSequences[i][j]] + " ";
            }
            // A sequence whose last kind is not 0 (the end-of-input kind) could continue, so "..."
            // is added.
            if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
                expected += "...";
            }
            expected += eol + "    ";
        }
        String retval = "Encountered \"";
        // currentToken is the last token consumed; the error starts at the token after it, which
        // also supplies the reported line and column.
        Token tok = currentToken.next;
        for (int i = 0; i < maxSize; i++) {
            if (i != 0) retval += " ";
            // Echoing stops at the end-of-input token, printing its image, so the walk never runs
            // past the end of the token chain.
            if (tok.kind == 0) {
                retval += tokenImage[0];
                break;
            }
            retval += add_escapes(tok.image);
            tok = tok.next;
        }
        retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
        retval += "." + eol;
        // The wording switches between singular and plural with the number of alternatives.
        if (expectedTokenSequences.length == 1) {
            retval += "Was expecting:" + eol + "    ";
        } else {
            retval += "Was expecting one of:" + eol + "    ";
        }
        retval += expected;
        return retval;
    }

    /**
     * このエラーの開始行を取得します。
     *
     * @return エラーの発生した行
     */
    public int getErrorRows () {
        // The position is meaningful only for instances built with the token constructor; the
        // other constructors leave currentToken null.
        return currentToken.next.beginLine;
    }

    /**
     * このエラーの開始列を取得します。
     *
     * @return エラーの発生した列
     */
    public int getErrorCols () {
        return currentToken.next.beginColumn;
    }

    /**
     * The end of line string for this machine.<br>
     * ＯＳ(?)に依存した改行文字です。
     */
    protected String eol = System.getProperty("line.separator", "\n");

    /**
     * Used to convert raw characters in Token.image.
     *
     * 以下の特殊文字を<tt>Token.image</tt>から抜き出して置換する。
     * <ul>
     *  <li>\b</li>
     *  <li>\t</li>
     *  <li>\n</li>
     *  <li>\f</li>
     *  <li>\r</li>
     *  <li>&quot;</li>
     *  <li>\'</li>
     *  <li>\\</li>
     * <ul>
     */
    protected String add_escapes(String str) {
        StringBuffer retval = new StringBuffer();
        char ch;
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i))
            {
               // NUL characters are dropped from the output.
               case 0 :
                  break;
               case '\b':
                  retval.append("\\b");
                  break;
               case '\t':
                  retval.append("\\t");
                  break;
               case '\n':
                  retval.append("\\n");
                  break;
               case '\f':
                  retval.append("\\f");
                  break;
               case '\r':
                  retval.append("\\r");
                  break;
               case '\"':
                  retval.append("\\\"");
                  break;
               case '\'':
                  retval.append("\\\'");
                  break;
               case '\\':
                  retval.append("\\\\");
                  break;
               default:
                  if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                     String s = "0000" + Integer.toString(ch, 16);
                     retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                  } else {
                     retval.append(ch);
                  }
                  continue;
            }
        }
        return retval.toString();
    }
}
