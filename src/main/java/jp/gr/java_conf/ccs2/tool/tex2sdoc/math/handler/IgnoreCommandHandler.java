package jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler;

import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.CommandContent;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLVisitor;

/**
 * 何も出力しないコマンド（\left, \nonumber など）．
 */
public class IgnoreCommandHandler implements MathMLCommandHandler {
  String cmdName;

  public IgnoreCommandHandler(String cmdName) {
    this.cmdName = cmdName;
  }

  public boolean hasOption() {
    return false;
  }

  public void onOption(MathMLVisitor spinner) {
  }

  public int getArgNumber() {
    return 0;
  }

  public boolean isTextMode() {
    return false;
  }

  public void onCommandBegin(MathMLVisitor spinner) {
  }

  public void onCommandEnd(MathMLVisitor spinner) {
  }

  public void onArgumentBegin(MathMLVisitor spinner) {
  }

  public void onArgumentEnd(MathMLVisitor spinner) {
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
