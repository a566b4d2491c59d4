/*
 * Registers TeX macros, given either as Macro objects or as \def and \newcommand strings, and
 * expands them in a source string. Each macro goes into a name table and an ordered list, and the
 * list is cached as an array until the next registration. Expansion finds the leftmost macro call,
 * collects its brace arguments through TeXUtil and splices in the expanded body. It then rescans,
 * so calls produced by one expansion are expanded in turn.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc;

import java.util.Hashtable;
import java.util.Vector;

public class MacroManager {
  Hashtable table = new Hashtable();
  Vector macros = new Vector();
  Macro[] array =null;
  
  /**
   * If a name is added twice, the second macro replaces the first for getMacro, but both stay in
   * the list that expansion scans.
   */
  public void addMacro(Macro macro) {
    table.put(macro.getName(), macro);
    macros.addElement(macro);
    array = null;
  }
  
  static String DEF = "\\def";
  static String NEWCOMMAND = "\\newcommand";
  public void addMacro(String source) {
    
    // \def is tried first. The name is the text between \def and the first unescaped '{', and the
    // body is that brace group, so \def\Hline{\noalign{\hrule height1pt}} gives name \Hline.
    int idx = source.indexOf(MacroManager.DEF);
    // \def定義か？
    if (idx != -1) {
      idx += MacroManager.DEF.length();
      int name_start = idx;
      
      // \defの次の中かっこを探す
      idx = TeXUtil.searchBrace(source, '{', idx);
      if (idx == -1) throw new RuntimeException("Wrong definition of new tex command. ["+source+"]");
      
      String name = source.substring(name_start, idx);
      
      ArgumentInfo info = TeXUtil.parseMatchedBrace(source, idx, 1);
      if (info == null) throw new RuntimeException("Wrong definition of new tex command. ["+source+"]");
      
      String content = info.contents[0];
      this.addMacro(new Macro(name, content));
      return;
    }
    
    // newcommand定義か？
    idx = source.indexOf(MacroManager.NEWCOMMAND);
    // Reached only when no \def appears. A string with neither keyword is only reported on
    // standard error and registers nothing.
    if (idx != -1) {
      idx += MacroManager.NEWCOMMAND.length();
      int numarg = 0;
      
      // newcommandの次の{}{}を得る
      ArgumentInfo info = TeXUtil.parseMatchedBrace(source, idx, 2);
      if (info == null) throw new RuntimeException("Wrong definition of new tex command. ["+source+"]");
      
      // For \newcommand{\cfrac}[2]{...} the two brace groups give the name \cfrac and the body.
      // The [2] is read separately below, and a missing or non-numeric bracket leaves the count at
      // 0.
      String name = info.contents[0];
      String content = info.contents[1];
      
      // 引数の数を得る
      info = TeXUtil.parseMatchedBrace(source, '[', ']', idx, 1);
      if (info != null) {
        // [n]での定義なので
        try {
          numarg = Integer.parseInt(info.contents[0]);
        } catch (NumberFormatException ex) {
        }
      }
      
      this.addMacro(new Macro(name, numarg, content));
      return;
    }
    
    // よく分からない定義だ
    System.err.println("Wrong definition of new tex command. ["+source+"]");
    return;
  }
    
  public Macro getMacro(String cmd_name) {
      return (Macro)table.get(cmd_name);
  }
  
  public Macro[] getMacros() {
    // The cached array itself is returned, so all callers share it until addMacro clears it.
    if (array != null) {
      return array;
    }
    
    array = new Macro[macros.size()];
    for (int i=0; i<macros.size(); i++) {
      array[i] = (Macro)macros.elementAt(i);
    }
    return array;
  }
  
  public String expandMacro(String source) {
    return this.expandMacro(source, 0);
  }
  
  public String expandMacro(String source, int start_i) {
    return shortProcessMacro(source, start_i);
  }
  
  /**
   * \dvec{r}{1} becomes \ddd{r}_{1}, then \dd{\mathbf{r}}_{1}, then \mathrm{d}\.{\mathbf{r}}_{1},
   * because each pass rescans from the start.
   */
  public static void main(String[] args) {
    MacroManager manager = new MacroManager();
    manager.addMacro(new Macro("\\dd", "\\mathrm{d}\\."));
    manager.addMacro(new Macro("\\dvec", 2, "\\ddd{#1}_{#2}"));
    manager.addMacro(new Macro("\\ddd", 1, "\\dd{\\mathbf{#1}}"));
    manager.addMacro("\\def\\Hline{\\noalign{\\hrule height1pt}}");
    manager.addMacro("\\newcommand{\\cfrac}[2]{\\frac{\\displaystyle #1}{\\displaystyle #2}}");
    
    String source  = "\\int a x + \\cfrac{\\dd y}{\\dd x} \\dd x";
    String source2 = "\\int r^2 \\sin(\\theta) g(r) \\dvec{r}{1}";
    String source3 = "\\hline \\Hline";
    
    System.out.println(manager.expandMacro(source));
    System.out.println(manager.expandMacro(source2));
    System.out.println(manager.expandMacro(source3));
  }
  
  // マクロの処理.
  String shortProcessMacro(String source,int start_i) {
    Macro[] macros = this.getMacros();
    
    // 無
    if (macros == null || macros.length == 0) return source;
    
    
    while (true) {
      // まず、最も左のマクロを得る
      int idx = -1;
      Macro pro_macro = null;
      // The earliest match wins. On a tie the macro registered first is kept, since a later one
      // must lie strictly further left to replace it.
      for (int i=0; i<macros.length; i++) {
        Macro macro = macros[i];
        
        int new_idx = TeXUtil.findCmd(source, macro.getName(), start_i);
        
        if (new_idx == -1) continue;
        if (new_idx >= idx && idx != -1) continue;
        idx = new_idx;
        pro_macro = macro;
      }
      
      // よし、もうせんぞ
      if (idx == -1) break;
      
      // さて、マクロに渡す引数を収集する。
      ArgumentInfo info = TeXUtil.parseMatchedBrace(source, idx, pro_macro.getArgNumber());
      
      // マクロを処理する
      source = processMacro(source, idx, pro_macro, info);
    }
    
    return source;
  }
  
  // マクロを処理する.
  static String processMacro(String old, int idx, Macro macro, ArgumentInfo info) {
    // 新しい文字列を作成する
    StringBuffer str_buffer = new StringBuffer(old.substring(0, idx));
    // A zero-argument macro gets null here, so only its name is replaced by the body. A macro with
    // arguments but no brace groups reaches process(null) and throws. Otherwise everything from
    // the name through the last argument group is replaced.
    if (info == null) {
      str_buffer.append(macro.process(null));
      str_buffer.append(old.substring(idx+macro.getName().length()));
    } else {
      str_buffer.append(macro.process(info.contents));
      str_buffer.append(old.substring(info.endPos));
    }
    
    return str_buffer.toString();
  }

}
