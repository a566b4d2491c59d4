/*
 * Starts each command-line main class in a separate JVM that uses the same classpath, sends it the
 * given input on stdin and checks the combined output text. The classes tested are the math
 * driver, the TeX source preparer, the macro manager and the MathML command table dump.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The command-line programs, each run in its own JVM with the input piped in.
 */
public class MathProgramsTest {

  static String run(String mainClass, String input) throws Exception {
    // Uses the running JVM's java binary and classpath, and merges stderr into stdout so error
    // messages are captured too.
    Process p = new ProcessBuilder(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).start();
    OutputStream in = p.getOutputStream();
    in.write(input.getBytes("UTF-8"));
    // Closing stdin gives the child end of input after the given lines.
    in.close();
    InputStream out = p.getInputStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    // Output is read to the end before waitFor, so a child writing more than the pipe can hold
    // does not block forever.
    for (int n; (n = out.read(b)) != -1; ) buf.write(b, 0, n);
    // Fails if the child is still running after 60 seconds, and then if it exits with a nonzero
    // code.
    assertTrue(mainClass, p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(mainClass, 0, p.exitValue());
    return buf.toString("UTF-8");
  }

  static int count(String s, String part) {
    int n = 0;
    // The search restarts one character after each match, so overlapping matches count; for
    // example "aa" in "aaa" counts 2.
    for (int i = s.indexOf(part); i != -1; i = s.indexOf(part, i + 1)) n++;
    return n;
  }

  @Test
  public void driverTranslatesReportsAndQuits() throws Exception {
    // Input "test" makes the driver translate its built-in samples: 12 math elements, no &null;
    // entity and no parse errors.
    String out = run("jp.gr.java_conf.ccs2.tool.tex2sdoc.math.Test", "test\n");
    assertEquals(12, count(out, "</math>"));
    assertEquals(0, count(out, "&null;"));
    assertEquals(0, count(out, "got error") + count(out, "Encountered"));

    // The frac line translates and reports the unknown command; "x^" fails with an EOF error at
    // column 2; "." quits, so the last "x" is never translated and only one math element appears.
    out = run("jp.gr.java_conf.ccs2.tool.tex2sdoc.math.Test", "\\frac{\\alpha}{\\foo}\nx^\n.\nx\n");
    assertTrue(out, out.indexOf("    <mfrac>\n      <mrow>\n        <mi>&alpha;</mi>\n") != -1);
    assertTrue(out, out.indexOf("unknown command [foo]") != -1);
    assertTrue(out, out.indexOf("Encountered \"<EOF>\" at line 1, column 2.") != -1);
    assertEquals(1, count(out, "</math>"));
  }

  @Test
  public void texUtilPreparesSource() throws Exception {
    // Each line is echoed after the prompt with spaces inserted between adjacent tokens, as in
    // "x^2y+ab" giving "x^2 y+a b"; after "." only the final prompt remains, with no newline.
    assertEquals("Input tex source ([.]:quit) : x^2 y+a b\nInput tex source ([.]:quit) : \\text{}x\n"
        + "Input tex source ([.]:quit) : ",
        run("jp.gr.java_conf.ccs2.tool.tex2sdoc.TeXUtil", "x^2y+ab\n\\text{}x\n.\n"));
  }

  @Test
  public void macroManagerExpandsSamples() throws Exception {
    // With empty input the program prints three expanded samples; platform line separators are
    // changed to \n before comparing.
    assertEquals("\\int a x + \\frac{\\displaystyle \\mathrm{d}\\. y}{\\displaystyle \\mathrm{d}\\. x} \\mathrm{d}\\. x\n"
        + "\\int r^2 \\sin(\\theta) g(r) \\mathrm{d}\\.{\\mathbf{r}}_{1}\n"
        + "\\hline \\noalign{\\hrule height1pt}\n",
        run("jp.gr.java_conf.ccs2.tool.tex2sdoc.MacroManager", "").replace(System.getProperty("line.separator"), "\n"));
  }

  @Test
  public void commandTableDumpsHandlers() throws Exception {
    String out = run("jp.gr.java_conf.ccs2.tool.tex2sdoc.math.MathMLCommandTable", "");
    // Each entry is printed as CMD:name followed by its handler's description, for example frac
    // with two mrow arguments.
    assertTrue(out.indexOf("CMD:frac\nMathML [mfrac] \nARG:mrow \nARG:mrow \n") != -1);
    assertTrue(out.indexOf("CMD:sqrt\nCmd[mroot] \n") != -1);
    assertTrue(out.indexOf("CMD:text\nText MathML [mtext] \n") != -1);
    assertTrue(out.indexOf("CMD:vec\nAccent [mover] [&rarr;]\n") != -1);
    assertTrue(out.indexOf("CMD:displaystyle\nIntr. Cmd [mstyle] [displaystyle=\"true\"]\n") != -1);
    assertTrue(out.indexOf("CMD:left\nIgnore Cmd [left]\n") != -1);
  }
}
