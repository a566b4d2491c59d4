/*
 * Handler for commands that write nothing: no option, no arguments, every callback empty, and one
 * shared instance for every occurrence.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.CommandContent;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;

/**
 * 何も出力しないコマンド（\left, \nonumber など）．
 */
public class IgnoreCommandHandler implements MathMLCommandHandler {
  /**
   * Kept only for toString.
   */
  String cmdName;

  public IgnoreCommandHandler(String cmdName) {
    this.cmdName = cmdName;
  }

  /**
   * No option is declared, so onOption stays empty.
   */
  public boolean hasOption() {
    return false;
  }

  public void onOption(MathMLVisitor visitor) {
  }

  public int getArgNumber() {
    return 0;
  }

  public boolean isTextMode() {
    return false;
  }

  /**
   * Writing nothing here leaves the visitor's output exactly as it was before the command.
   */
  public void onCommandBegin(MathMLVisitor visitor) {
  }

  public void onCommandEnd(MathMLVisitor visitor) {
  }

  public void onArgumentBegin(MathMLVisitor visitor) {
  }

  public void onArgumentEnd(MathMLVisitor visitor) {
  }

  public String toString() {
    return "Ignore Cmd [" + cmdName + "]";
  }

  /**
   * Nothing is kept per use, so the shared instance serves every command.
   */
  public MathMLCommandHandler getCopy(CommandContent info) {
    return this;
  }
}
