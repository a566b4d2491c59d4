/*
 * Holds one TeX macro: its command name, its argument count and a body whose #n placeholders are
 * filled in by process.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;

public class Macro {
  String name;
  int argnumber = 0;
  String content;
  
  public Macro(String name, int argnumber, String content) {
    this.name = name;
    this.argnumber = argnumber;
    this.content = content;
  }
  
  public Macro(String name, String content) {
    this(name, 0, content);
  }
  
  public String getName() {
    return name;
  }
  
  public String getContent() {
    return content;
  }
  
  public int getArgNumber() {
    return argnumber;
  }
  
  public String process(String[] args) {
    // 不正チェック
    if (args == null || args.length == 0) {
      if (argnumber == 0) return getContent();
      throw new RuntimeException("Null argument.");
    }
    
    // When args are given, each #k for k from 1 to argnumber is replaced by args[k-1], so args
    // must hold at least argnumber entries.
    String ret = getContent();
    // 引数を埋め込み
    for (int i=0; i<argnumber; i++) {
      ret = StringUtil.replace(ret, "#"+(i+1), args[i]);
    }
    return ret;
  }
}
