/*
 * Static string helpers. Four shared DateFormat instances format dates in FULL and MEDIUM styles
 * for the default locale. Other helpers test for null or empty strings, split with
 * backslash-escaped delimiters, and replace literal substrings. transform converts full-width
 * characters to half-width using two aligned strings, "zenkaku" and "hankaku", taken from a
 * resource bundle that getResourceString loads lazily on first use.
 */
package jp.gr.java_conf.ccs2.jdk11.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stringクラスの拡張.
 */
public class StringUtil {

    /** JAVAで決められた日付形式 */
    static DateFormat ftj_date = DateFormat.getDateInstance(DateFormat.FULL);

    /** JAVAで決められた日付時刻形式 */
    static DateFormat ftj_datetime = 
      DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);

    /** ローカルの地域に応じた日付形式 */
    static DateFormat ftl_date = DateFormat.getDateInstance(DateFormat.MEDIUM);

    /** ローカルの地域に応じた日付時刻形式 */
    static DateFormat ftl_datetime = 
      DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);


    /**
     * DateをJavaで決められたフォーマットの日付に変えます.
     * @param date 対象とするDateインスタンス.
     * @return String 指定したDateの年月日を文字列にしたもの.
     */
    public static String datej(Date date) {
      return ftj_date.format(date);
    }

    /**
     * DateをJavaで決められたフォーマットの時間に変えます.
     * @param date 対象とするDateインスタンス.
     * @return String 指定したDateの時刻を文字列にしたもの.
     */
    public static String dateTimej(Date date) {
      return ftj_datetime.format(date);
    }

    /**
     * DateをJavaの設定したロケールに応じたフォーマットの日付に変えます.
     * @param date 対象とするDateインスタンス.
     * @return String 指定したDateの年月日を文字列にしたもの.
     */
    public static String datel(Date date) {
      return ftl_date.format(date);
    }

    /**
     * DateをJavaの設定したロケールに応じたフォーマットの時間に変えます.
     * @param date 対象とするDateインスタンス.
     * @return String 指定したDateの時間を文字列にしたもの.
     */
    public static String dateTimel(Date date) {
      return ftl_datetime.format(date);
    }


    //-----------------------------------------------
    //::文字列ユーティリティ関数.
    //-----------------------------------------------

    /**
     * 文字列がnullもしくは空文字列ならtrueを返します.
     * @param str チェック対象文字列.
     * @return 要求に応じたboolean.
     */
    public static final boolean isNull(String str) {
        // A string of spaces such as " " returns false; only null and zero length count.
        return (str == null || str.length() == 0);
    }


    //-----------------------------------------------
    //::分割系.
    //-----------------------------------------------

    /**
     * 文字列を空白で分割します.
     * @param line 分割対象文字列.
     */
    public static String[] split(String line) {
        // A null delimiter takes the StringTokenizer path, so runs of whitespace produce no empty
        // tokens: "a  b" gives ["a","b"].
        return split(line, null);
    }

    /**
     * 文字列を分割して配列に格納します.
     * 区切り文字を指定した場合は,直前の "\" による区切り文字のエスケープ処理を行います.
     * <pre>
     *   nullを分割するとnullが返る
     *   何も無い文字列を分割すると[""]が返る
     *   区切り文字がnullの場合はStringTokenizerで空白により分割する
     *   区切り文字ありで区切り文字が連続していると空文字列の要素を含む
     * </pre>
     * @param line 分割対象文字列.
     * @param delim 区切り文字.
     * @return 分割した文字列の配列.
     */
    public static String[] split(String line, String delim) {

        String[] strs;
        StringTokenizer tokens;

        // Null returns null and "" returns [""] before either splitting path runs.
        if (line == null) return null;
        if (line.length() == 0) {
            String str[] = new String[1];
            str[0] = "";
            return str;
        }

        if (delim != null){

            Vector vec = new Vector();
            // pos is where the search starts in the remaining text; line is cut from the front
            // each time a field is taken, and pos goes back to 0.
            int pos = 0;
            int vpos;
            int dlmlen = delim.length();

            while (true) {
                vpos = line.indexOf(delim, pos);
                // A leading delimiter gives an empty field: ",a" with "," gives ["", "a"].
                if (vpos == 0) { // 先頭が区切り文字.
                    vec.addElement("");
                } else if (vpos == -1) { // もう無い?
                    // The remaining text becomes the last field, so a trailing delimiter yields a
                    // final "": "a," gives ["a",""].
                    vec.addElement(line);
                    break;
                } else {
                    // The backslash is removed and the search resumes after the delimiter.
                    // Example: "a\,b,c" with "," becomes "a,b,c" with pos 2, then splits at index
                    // 3, giving ["a,b","c"].
                    if (line.charAt(vpos - 1) == '\\') {
                        line = line.substring(0, vpos - 1) + line.substring(vpos);
                        pos = vpos + dlmlen - 1;
                        continue;
                    }
                    vec.addElement(line.substring(0, vpos));
                }
                line = line.substring(vpos + dlmlen);
                pos = 0;
            }

            strs = new String[vec.size()];
            for (int i = 0; i < strs.length; i ++) {
                strs[i] = (String) vec.elementAt(i);
            }

            return strs;

        }

        tokens = null;
        if (delim == null) {
            tokens = new StringTokenizer(line);
        } else {
            tokens = new StringTokenizer(line, delim);
        }

        // countTokens sizes the array exactly to the number of whitespace-separated tokens.
        strs = new String[tokens.countTokens()];

        for (int i = 0; i < strs.length; i ++) {
            strs[i] = tokens.nextToken();
        }

        return strs;

    }


    //-----------------------------------------------
    //::置換系.
    //-----------------------------------------------

    /**
     * 文字列を置換します.
     * @param line 置換対象文字列.
     * @param old 被置換対象文字列.
     * @param newer 置換する文字列.
     * @return 置換後の文字列.
     */
    public static String replace(String line, String old, String newer) {

        int pos;
        StringBuffer sb;

        // A null line returns "" rather than null.
        if (line == null) return "";
        sb = new StringBuffer();

        // Scanning resumes after each match, so inserted text is never rescanned:
        // replace("aaa","aa","b") gives "ba".
        while ((pos = line.indexOf(old)) != -1) {
            sb.append(line.substring(0, pos)).append(newer);
            line = line.substring(pos + old.length());
        }

        sb.append(line);
        return sb.toString();
    }


    /**
     * 全角文字を対応する半角文字に変換します.
     * @param str 変換する文字列
     */
    public static String transform(String str){
        String zenkaku, hankaku;
        zenkaku = getResourceString("zenkaku");
        hankaku = getResourceString("hankaku");
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<str.length(); i++){
            String character = str.substring(i,i+1);
            // The character at position n in zenkaku maps to the character at position n in
            // hankaku, so the two strings must align one to one; characters not found are copied
            // unchanged.
            int n = zenkaku.indexOf(character);
            if( n == -1 ){
                sb.append(character);
                continue;
            }
            else sb.append(hankaku.substring(n,n+1));
        }
        return sb.toString();
    }

    public static void main(String argv[]){
        System.out.println(transform("１２３テスト文字列１２月２２日"));
    }


    /**
     * Loaded on the first getResourceString call; loadFailed stops repeated load attempts after a
     * failure.
     */
    private static ResourceBundle resources;
    private static boolean loadFailed = false;

    private static void loadResources() {
        try {
            resources = ResourceBundle.getBundle(
                "jp.gr.java_conf.ccs2.jdk11.util.zenkaku");
        } catch (MissingResourceException e) {
            System.err.println("[strings.properties] not found");  
            loadFailed = true;
        }
    }

    private static String getResourceString(String key){
        // After a failed load resources stays null, so getString throws NullPointerException,
        // which is caught below and returns the key.
        if (resources == null && !loadFailed) {
            loadResources();
        }

        try {
            // A missing key throws MissingResourceException, a RuntimeException, so the key itself
            // is returned as the value.
            return resources.getString(key);
        } catch (RuntimeException e) {
            System.err.println("no string :" + key);
            return key;
        }
    }


}
