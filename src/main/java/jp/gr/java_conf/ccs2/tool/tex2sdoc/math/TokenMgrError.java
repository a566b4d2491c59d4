/*
 * Error thrown by the lexer for an unreadable character or a bad lexical state, recording a reason
 * code and, when known, the line and column. The full constructor builds the message through
 * LexicalError, which quotes the offending character and the text before it after escaping both
 * with addEscapes.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

/**
 * 字句解析で読めない文字に出会ったときのエラーです。<br>
 * JavaCC 5.0 の生成する TokenMgrError と同じコンストラクタを持ち、
 * エラーの起きた行と列を覚えます。
 *
 */
public class TokenMgrError extends Error {

    /**
     * 読めない文字があった。
     */
    static final int LEXICAL_ERROR = 0;

    /**
     * 存在しない字句状態に切り替えようとした。
     */
    static final int INVALID_LEXICAL_STATE = 2;

    /**
     * エラーの種類です。
     */
    int errorCode;

    /**
     * エラーの行と列です。位置の分からないエラーでは -1 です。
     */
    int errorLine = -1;
    /**
     * Both stay -1 with the first two constructors.
     */
    int errorColumn = -1;

    /**
     * errorCode keeps its default 0, equal to LEXICAL_ERROR.
     */
    public TokenMgrError() {
    }

    public TokenMgrError(String message, int reason) {
        super(message);
        errorCode = reason;
    }

    /**
     * 字句解析器が読めない文字に出会ったときに使うコンストラクタです。
     */
    public TokenMgrError(boolean EOFSeen, int lexState, int errorLine,
                         int errorColumn, String errorAfter, char curChar,
                         int reason) {
        // this(...) must come first, so the position is stored after the message is built.
        this(LexicalError(EOFSeen, lexState, errorLine, errorColumn,
                          errorAfter, curChar), reason);
        this.errorLine = errorLine;
        this.errorColumn = errorColumn;
    }

    /**
     * このエラーの行を取得します。
     *
     * @return エラーの発生した行
     */
    public int getErrorRows() {
        return errorLine;
    }

    /**
     * このエラーの列を取得します。
     *
     * @return エラーの発生した列
     */
    public int getErrorCols() {
        return errorColumn;
    }

    /**
     * "Lexical error at line 1, column 3.  Encountered: ..." の形の文です。
     */
    protected static String LexicalError(boolean EOFSeen, int lexState,
                                         int errorLine, int errorColumn,
                                         String errorAfter, char curChar) {
        return "Lexical error at line " + errorLine + ", column " + errorColumn
            + ".  Encountered: "
            + (EOFSeen ? "<EOF> " : ("\"" + addEscapes(String.valueOf(curChar)) + "\"")
                                    + " (" + (int) curChar + "), ")
            + "after : \"" + addEscapes(errorAfter) + "\"";
    }

    /**
     * 制御文字と引用符、\ をエスケープします。
     */
    protected static final String addEscapes(String str) {
        StringBuffer retval = new StringBuffer();
        char ch;
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i))
            {
               // NUL characters are dropped.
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
                  // Other characters outside printable ASCII are written as a backslash, u and
                  // four hex digits, so é (0xe9) gives u00e9 after the backslash.
                  if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                     // Integer.toString gives lowercase hex without padding, hence the four
                     // leading zeros and the cut to the last four characters.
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
