/*
 * Turns text into ASCII by rewriting non-ASCII characters as backslash-u escapes: escape first
 * rewrites a fixed set of characters with uppercase hex, then escape_gen handles every remaining
 * character above 0x80.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;

public class EscapeUnicode {
    public EscapeUnicode() { } 
    public static String pre_Japanese(String result) {
        result = StringUtil.replace(result, "\uff5e", "\\uFF5E");    // FULLWIDTH_TILDE
        result = StringUtil.replace(result, "\u2015", "\\u2015"); // HORIZONTAL_BAR
        // The tilde is below 0x80, so escape_gen would leave it unchanged; this list is the only
        // place it gets escaped.
        result = StringUtil.replace(result, "~", "\\u007E");   // TILDE
        result = StringUtil.replace(result, "\uffe5", "\\uFFE5"); // YEN
        result = StringUtil.replace(result, "\uffe3", "\\uFFE3"); // SPACING
        result = StringUtil.replace(result, "\uff3c", "\\uFF3C"); // REVERSE SOLIDUS?
        result = StringUtil.replace(result, "\u2225", "\\u2225"); // PARALELL?
        result = StringUtil.replace(result, "\uff0d", "\\uFF0D"); // FULLWIDTH HIPHEN
        return result;
    }
    public static String escape(String result) {
        result = pre_Japanese(result);
        result = escape_gen(result);
        return result;
    }
    public static String escape_gen(String result) {
        String resultBuf = result;
        for(int i=0; i<result.length(); i++) {
            char ch = result.charAt(i);
            // Each such character is replaced everywhere in resultBuf, with lowercase hex padded
            // to four digits, e.g. 0xE9 gives "e9", then "00e9".
            if (ch>0x80) {    // 0x80を超える文字を\\uXXXX形式に置換する
                String hex = Integer.toHexString(ch);
                while(hex.length()<4) hex = "0"+hex;
                resultBuf = StringUtil.replace(resultBuf,result.substring(i,i+1),"\\u"+hex);
            }
        }
        return resultBuf;
    }
}
