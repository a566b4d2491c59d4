/*
 * Reshapes TeX math source into a spaced form and picks it apart. prepareTeXSource decodes XML
 * entities and runs a small state machine. That machine puts spaces between adjacent letters and
 * after a single character following ^ or _, and adds none inside begin/end environments. findCmd,
 * parseMatchedBrace and searchBrace locate whole command names and unescaped brace groups for
 * MacroManager. makeArray splits a tabular body into rows and cells.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc;

import java.util.Vector;

import jp.gr.java_conf.ccs2.jdk11.lang.EasyMain;
import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandTable;

public class TeXUtil extends EasyMain {
  
  public static void main(String[] args) {
    while (true) {
      String in = read("Input tex source ([.]:quit)", "");
      if (in == null || in.equals("")) continue;
      if (in.equals(".")) break;
      print(prepareTeXSource(in));
    }
  }
  
  /*  inputのTeXのソースを次の形に整形する.
   *
   *  実体参照を元の文字に戻し、
   *  連続するリテラル文字の間や ^ _ の直後の文字の後に空白を挟む。
   *  （begin～endの中では空白を挟まない）
   *
   */
  public static String prepareTeXSource(String input) {
    input = StringUtil.replace(input, "&lt;", "<");
    input = StringUtil.replace(input, "&gt;", ">");
    input = StringUtil.replace(input, "&quot;", "\"");
    input = StringUtil.replace(input, "&apos;", "'");
    // &amp; is decoded last, so &amp;lt; yields the text &lt; rather than <.
    input = StringUtil.replace(input, "&amp;", "&");
    
    // 認識できないコマンドたち。
    input = StringUtil.replace(input, "\\!", "\\SPACEFACTRIAL");
    
    
    StringBuffer str_buffer = new StringBuffer();
    // state is outside any token, in a run of letters or reading a command name after a backslash.
    // nest counts open begin environments, and while nest is positive whiteSpace yields no space.
    int state = STATE_NO;
    int nest = 0;
    char prev = ' ';
    boolean was_literal = false;
    StringBuffer cmd = null;
    
    for (int i=0; i<input.length(); i++) {
      char c = input.charAt(i);
      boolean now_literal = checkLiteral(c);
      
      switch (state) {
        case STATE_NO:
          // c is reset to a space so that a letter after \\ is not read as a command name.
          if (c == '\\' && prev == '\\') {
            str_buffer.append(c).append(whiteSpace(nest));
            c = ' ';
          } else if (now_literal && prev == '\\') {
            str_buffer.append(c);
            cmd = new StringBuffer();
            cmd.append(c);
            state = STATE_CMD;
          } else if (now_literal && was_literal) { // 連続する文字
            str_buffer.append(whiteSpace(nest)).append(c);
            state = STATE_ID;
          } else if ((prev == '^' || prev == '_') && !(c == '\\' || c == '{')) {
            str_buffer.append(c).append(whiteSpace(nest));
          } else {
            str_buffer.append(c);
          }
          break;
        case STATE_ID:
          if (now_literal) str_buffer.append(whiteSpace(nest)).append(c);
          else {
            str_buffer.append(c);
            state = STATE_NO;
          }
          break;
        case STATE_CMD:
          str_buffer.append(c);
          if (!now_literal) {
            // リテラル以外の文字がきたらそれでコマンドはおわり
            String str = cmd.toString();
            MathMLCommandHandler handler = MathMLCommandTable.getHandler(str);
            if (str.equals("begin")) {
              nest++;
            } else if (str.equals("end")) {
              // Breaking here keeps STATE_CMD and skips adding the delimiter. For \end{array} the
              // letters extend the name to endarray with no spaces, and the closing } ends it.
              nest--;
              // endの後の環境名はコマンドの続きとして読み飛ばす
              break;
            } else if (handler != null && handler.isTextMode()) {
              // For a text-mode handler, the first brace group is copied verbatim with a closing
              // brace. i then jumps to just before the group's end, so its contents skip the
              // spacing rules.
              ArgumentInfo info = TeXUtil.parseMatchedBrace(input, i, 1);
              if (info != null) {
                i = info.endPos-1;
                str_buffer.append(info.contents[0]);
                str_buffer.append("}");
              }
            }
            state = STATE_NO;
          }
          cmd.append(c);
          break;
      }
      
      prev = c;
      was_literal = now_literal;
    }
    
    return str_buffer.toString();
  }
  
  private final static int STATE_NO = 0;
  private final static int STATE_ID = 1;
  private final static int STATE_CMD = 2;
  private final static int STATE_ENV = 3;
  
  private static String whiteSpace(int nest) {
    return nest > 0 ? "" : " ";
  }
  
  /*
   * 行列に変換する。
   */
  public static String[][] makeArray(String source) {
    String[] lns = splitLine(source);
    String[][] array = new String[lns.length][];
    for (int i=0; i<lns.length; i++) {
      array[i] = splitColm(lns[i]);
      // Every row must have as many cells as the first, or a RuntimeException is thrown. For
      // example, a&b\\c&d gives {{a,b},{c,d}}.
      if (array[0].length != array[i].length) {
        throw new RuntimeException("Bad array format.");
      }
    }
    return array;
  }
  /*
   * 「&」 で列を区切る。
   */
  public static String[] splitColm(String source) {
    Vector parts = new Vector();
    char prev = ' ';
    int idx = 0;
    for (int i=0; i<source.length(); i++) {
      char c = source.charAt(i);
      // An & preceded by a backslash stays in the cell, so a&b\&c gives a and b\&c. Empty input
      // yields one empty cell.
      if (c == '&' && prev != '\\') {
        String part = source.substring(idx, i);
        parts.addElement(part);
        
        idx = i+1;
      }
      prev = c;
    }
    String part = source.substring(idx);
    parts.addElement(part);
    
    String[] result = new String[parts.size()];
    for (int i=0; i<result.length; i++) {
      result[i] = (String)parts.elementAt(i);
    }
    
    return result;
  }

  /**
   * 「\\」 で行を区切る。
   */
  public static String[] splitLine(String source) {
    Vector parts = new Vector();
    char prev = ' ';
    int idx = 0;
    for (int i=0; i<source.length(); i++) {
      char c = source.charAt(i);
      // The first backslash of the pair is dropped and c is reset, so a third backslash does not
      // pair with the second. For example, a\\b gives a and b.
      if (c == '\\' && prev == '\\') {
        String part = source.substring(idx, i-1);
        parts.addElement(part);
        
        idx = i+1;
        c = ' ';
      }
      prev = c;
    }
    String part = source.substring(idx);
    parts.addElement(part);
    
    String[] result = new String[parts.size()];
    for (int i=0; i<result.length; i++) {
      result[i] = (String)parts.elementAt(i);
    }
    
    return result;
  }
  
  /** cmdに合致するコマンドを探し、
    * 許可されているスタート位置を返す。
    * cmdには \\cos とかを指定して、\\cositime とかはリテラルにならないように...
    */
  public static int findCmd(String source, String cmd, int start_idx) {
    int idx = source.indexOf(cmd, start_idx);
    
    if (idx == -1) return -1;
    
    // A match followed by a letter is a longer command, so the search resumes past it. Searching
    // \dd in \ddd x\dd returns 6.
    if (source.length() > idx+cmd.length() && checkLiteral(source.charAt(idx+cmd.length())))
      return TeXUtil.findCmd(source, cmd, idx+cmd.length());
    
    return idx;
  }
  
  // リテラル文字かどうか調べる
  public static boolean checkLiteral(char c) {
    // 英字、ラテン拡張・ギリシャ文字など、かな、漢字 など...
    if (
      ('A' <= c && c <= 'Z') ||
      ('a' <= c && c <= 'z') ||
      ('À' <= c && c <= 'Ö') ||
      ('Ø' <= c && c <= 'ö') ||
      ('ø' <= c && c <= 'ÿ') ||
      ('\u0100' <= c && c <= '\u1fff') ||
      ('\u3040' <= c && c <= '\u318f') || // ひらがな、カタカナ
      ('㌀' <= c && c <= '\u337f') ||
      ('㐀' <= c && c <= '㴭') ||
      ('一' <= c && c <= '鿿') ||
      ('豈' <= c && c <= '﫿')
      ) {
      // Reached for ASCII letters, Latin-1 letters except × and ÷, and the listed wider blocks.
      // Digits, punctuation and whitespace return false.
      return true;
    }
    return false;
  }
  
  // 数字かどうか調べる
  public static boolean checkNumber(char c) {
    if ('0' <= c && c <= '9') {
      return true;
    }
    return false;
  }
  
  /** 対応する{}の配列を得る。
    * 二つ以上指定されたときは、{}a{}b{}。。。。
    * のように処理する。
    * numはその引数の数。
    * 第1引数は整形されたString。第2引数はそこからスキャンを開始する場所。
    * 開始の括弧や閉じ括弧が見つからなかったり、numが0以下の場合nullが返される.
    */
  public static ArgumentInfo parseMatchedBrace(String source, int start_i, int num) {
    return TeXUtil.parseMatchedBrace(source, '{', '}', start_i, num);
  }
  
  public static ArgumentInfo parseMatchedBrace(String source, char open, char close, int start_i, int num) {
    // Groups are read in sequence, and each search resumes at the previous closing brace, so text
    // between groups is skipped. For \cfrac{a}{b} from 0 with num 2 the contents are a and b, with
    // first_off 7 and last_off 12.
    if (num <= 0) return null;
    
    String[] array = new String[num];
    int first_off = -1;
    int last_off = -1;
    
    for (int n=0; n<num; n++) {
      // 始まりの{}を検索
      int arg_idx = searchBrace(source, open, start_i)+1;
      if (arg_idx == 0) return null; // エラー
      
      if (first_off == -1) first_off = arg_idx;
      // 終わりの{}を検索
      char pre_c = ' ';
      int depth = 0;
      for (int i=arg_idx; i<source.length(); i++) {
        char c = source.charAt(i);
  
        // Only a closing brace at depth 0 ends the group, and a brace preceded by a backslash
        // counts as content. If no such brace is found before the end, the slot stays null and the
        // parse fails.
        if (c == close && pre_c != '\\') {
          // {}が終了か、ネストが上がる
          if (depth == 0) {
            array[n] = source.substring(arg_idx, i);
            start_i = i;
            last_off = i+1;
            break;
          } else {
            depth--;
          }
        } else if (c == open && pre_c != '\\') {
          // ネストが下がる
          depth++;
        }
  
        pre_c = c;
      }
      if (array[n] == null) return null; // 閉じ括弧がない
    }
    
    return new ArgumentInfo(array, first_off, last_off);
  }
  
  public static int searchBrace(String source, String open, int start_i) {
    return searchBrace(source, open.charAt(0), start_i);
  }
  
  public static int searchBrace(String source, char open, int start_i) {
    int i = 0;
    while (i >= 0) {
      i = source.indexOf(open, start_i);
      if (i == -1) return -1;
      // An occurrence preceded by a backslash is escaped and the search continues one past it. For
      // a\{b{ searching '{' returns 4.
      if (i == 0 || source.charAt(i-1) != '\\')
        break;
      start_i = i+1;
    }
    return i;
  }
  
}

//eof
