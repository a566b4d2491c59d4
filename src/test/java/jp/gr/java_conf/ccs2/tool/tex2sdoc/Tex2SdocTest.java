/*
 * Runs the Tex2Sdoc command on small TeX inputs written to a temporary folder and checks the
 * produced .sdoc XML, both as text and through a DOM parse. It covers inline markup and escaping,
 * how sections nest, lists, tables, bibliography, equations and options, usage output and error
 * cases. Since each conversion creates t.tex with TemporaryFolder.newFile, which fails if the file
 * already exists, tests that convert twice delete and recreate the folder in between.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Tex2SdocTest {

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Tex2Sdoc keeps its options in static fields that persist between main calls in one JVM, so
   * each test starts from these defaults. Clearing sectionStack keeps an earlier run's open
   * sections from carrying over.
   */
  @Before public void resetOptions() {
    Tex2Sdoc.encoding = "Shift_JIS";
    Tex2Sdoc.lang = "ja";
    Tex2Sdoc.noAnd = false;
    Tex2Sdoc.noEqref = false;
    Tex2Sdoc.expandMacro = false;
    Tex2Sdoc.documentMode = false;
    Tex2Sdoc.sectionStack.clear();
  }

  /** Runs the program on a file t.tex holding tex and returns t.sdoc read as UTF-8. */
  String convert(String tex, String... opts) throws Exception {
    File in = dir.newFile("t.tex");
    Files.write(in.toPath(), tex.getBytes("UTF-8"));
    // Layout is -encoding UTF-8, then the caller's options, then the input path; for example opts
    // {"-noand"} gives four arguments with the path last.
    String[] args = new String[opts.length + 3];
    args[0] = "-encoding";
    args[1] = "UTF-8";
    System.arraycopy(opts, 0, args, 2, opts.length);
    args[args.length - 1] = in.getPath();
    Tex2Sdoc.main(args);
    // The output goes next to the input under the same base name with the .sdoc extension.
    return new String(Files.readAllBytes(new File(dir.getRoot(), "t.sdoc").toPath()), "UTF-8");
  }

  static String doc(String body) {
    // Wraps body in a minimal titled document, so tests only write the part inside the document
    // environment.
    return "\\title{T}\n\\begin{document}\n\\maketitle\n" + body + "\\end{document}\n";
  }

  static Document parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  static Element first(Document d, String tag) {
    return (Element) d.getElementsByTagName(tag).item(0);
  }

  @Test public void sampleBecomesWellFormedSdoc() throws Exception {
    // Read relative to the working directory, so the test needs to run from the project root.
    String tex = new String(Files.readAllBytes(new File("examples/sample.tex").toPath()), "UTF-8");
    Document d = parse(convert(tex, "-noand"));
    assertEquals("A Small Sample", first(d, "title").getTextContent());
    assertEquals("Taro Yamada", first(d, "author").getTextContent());
    assertEquals("intro", first(d, "section").getAttribute("id"));
    // A list inside a subsection must end up as that subsection's child element.
    assertEquals("subsection", first(d, "ul").getParentNode().getNodeName());
    assertEquals("term", first(d, "dt").getTextContent());
    assertEquals(2, d.getElementsByTagName("tr").getLength());
    assertEquals("eq1", first(d, "equation").getAttribute("id"));
    // The second equation must keep an array environment as raw TeX text.
    assertTrue(d.getElementsByTagName("equation").item(1).getTextContent().contains("\\begin{array}{rcl}"));
    Element fig = first(d, "figure");
    assertEquals("fig1 A picture pic.png 3cm", fig.getAttribute("id") + " " + fig.getAttribute("title")
                 + " " + fig.getAttribute("src") + " " + fig.getAttribute("width"));
    // The bibliography is a direct child of doc, not of body.
    assertEquals("doc", first(d, "bibliography").getParentNode().getNodeName());
    assertEquals("#knuth", ((Element) d.getElementsByTagName("a").item(0)).getAttribute("href"));
    // Inline math turns into a span whose normalizer is tex, with the formula text inside.
    assertEquals("tex a^2 + b^2", first(d, "span").getAttribute("normalizer") + " " + first(d, "span").getTextContent());
    assertEquals(1, d.getElementsByTagName("br").getLength());
  }

  @Test public void inlineMarkupAndEscapes() throws Exception {
    String out = convert(doc("A & B <c> \"q\" 'p'\n"
                             + "\\textbf{b} {\\bf c} \\textit{i} \\texttt{t} \\emph{e} {\\Large L}\\footnote{n}\n"
                             + "$x<y$ \\cite{a,b} \\ref{r} \\eqref{s} x\\\\y\n"
                             + "% note -- x\n% \\section{Hidden}\n\\clearpage\n\\noindent a<b\n"));
    // Each of the five XML special characters in running text must be written as its entity.
    assertTrue(out, out.contains("A &amp; B &lt;c&gt; &quot;q&quot; &apos;p&apos;"));
    // Group-style {\bf c} keeps the space that follows the command, giving " c"; \Large maps to a
    // 144% font size, and a footnote becomes a note element.
    assertTrue(out, out.contains("<b>b</b> <b> c</b> <i>i</i> <tt>t</tt> <em>e</em> "
                                 + "<span style=\"font-size:144%\"> L</span><note>n</note>"));
    // Inline math text is escaped too; a cite with two keys gives two anchors, and a line break
    // from \\ becomes br.
    assertTrue(out, out.contains("<span normalizer=\"tex\">x&lt;y</span> <a href=\"#a\"/><a href=\"#b\"/> "
                                 + "<a href=\"#r\"/> <a href=\"#s\"/> x<br/>y"));
    // A % line becomes an XML comment whose double hyphen does not survive, and a \section that is
    // commented out must not produce a section.
    assertTrue(out, out.contains("<!--  note -  x -->") && !out.contains("<section"));
    // \clearpage becomes a horizontal rule passed through as native HTML.
    assertTrue(out, out.contains("<native format=\"html\"><hr/></native>"));
    // A \noindent line is passed through as native LaTeX, still escaped for XML.
    assertTrue(out, out.contains("<native format=\"latex\">\\noindent a&lt;b</native>"));
    parse(out);
  }

  @Test public void sectionsNestAndCloseByLevel() throws Exception {
    // Expected nesting: the chapter holds section S1 (with the starred subsection) and section S2;
    // subsubsection D sits directly under S2; \appendix closes the open levels and sits directly
    // under body.
    Document d = parse(convert(doc("\\chapter{C}\n\\section{S1}\\label{s1}\n\\subsection*{SS}\n"
                                   + "\\section{S2}\n\\subsubsection{D}\n\\appendix{A}\ntext\n")));
    NodeList secs = d.getElementsByTagName("section");
    assertEquals(2, secs.getLength());
    assertEquals("s1", ((Element) secs.item(0)).getAttribute("id"));
    assertEquals("section", first(d, "subsection").getParentNode().getNodeName());
    assertEquals("S2", ((Element) first(d, "subsubsection").getParentNode()).getAttribute("title"));
    assertEquals("chapter", secs.item(1).getParentNode().getNodeName());
    assertEquals("body", first(d, "appendix").getParentNode().getNodeName());
  }

  @Test public void listModes() throws Exception {
    Document d = parse(convert(doc("\\begin{itemize}\n\\item a\n\\end{itemize}\n"
                                   + "\\begin{description}\n\\item[t] d\n\\item \\[ x \\]\n\\item[a&b] c<d\n\\end{description}\n"
                                   + "\\begin{enumerate}\n\\item b\n\\end{enumerate}\n"
                                   + "\\begin{quote}\nq\n\\end{quote}\n\\begin{center}\nc\n\\end{center}\n")));
    // Item text keeps the space after \item.
    assertEquals(" a", ((Element) first(d, "ul").getElementsByTagName("li").item(0)).getTextContent());
    assertEquals("t", first(d, "dt").getTextContent());
    assertEquals(" d", first(d, "dd").getTextContent());
    // An item in description without [term] gives only a dd, even when its content is display
    // math.
    assertEquals(" \\[ x \\]", d.getElementsByTagName("dd").item(1).getTextContent());
    // The DOM returns unescaped text, so & and < come back as plain characters here.
    assertEquals("a&b c<d", d.getElementsByTagName("dt").item(1).getTextContent() + d.getElementsByTagName("dd").item(2).getTextContent());
    assertEquals(" b", ((Element) first(d, "ol").getElementsByTagName("li").item(0)).getTextContent());
    // A description list must not contain li elements.
    assertEquals(0, first(d, "dl").getElementsByTagName("li").getLength());
    assertEquals("blockquote", d.getElementsByTagName("blockquote").item(0).getNodeName());
    assertEquals("text-align:center", first(d, "div").getAttribute("style"));
  }

  @Test public void tableRows() throws Exception {
    // The tabular's second row spans two source lines; in tabbing the \kill line is dropped and \>
    // separates cells.
    Document d = parse(convert(doc("\\begin{tabular}{ll}\na & b \\\\\nc &\n d\n\\end{tabular}\n"
                                   + "\\begin{tabbing}\nx \\= y \\kill\n1 \\> 2 \\\\\n3 \\\\\n\\end{tabbing}\nafter\n")));
    NodeList tables = d.getElementsByTagName("table");
    NodeList rows = ((Element) tables.item(0)).getElementsByTagName("tr");
    assertEquals(2, rows.getLength());
    assertEquals(2, ((Element) rows.item(1)).getElementsByTagName("td").getLength());
    // The cell split across a line break must still hold c and d once whitespace is removed.
    assertEquals("cd", ((Element) rows.item(1)).getTextContent().replaceAll("\\s", ""));
    NodeList tabs = ((Element) tables.item(1)).getElementsByTagName("tr");
    assertEquals(2, tabs.getLength());
    assertEquals(2, ((Element) tabs.item(0)).getElementsByTagName("td").getLength());
    assertEquals("12", tabs.item(0).getTextContent().replaceAll("\\s", ""));
    // Ordinary text after a table must still go into body.
    assertTrue(first(d, "body").getTextContent().trim().endsWith("after"));
    try {
      // Clears t.tex and t.sdoc so the next convert can create the input file again.
      dir.delete();
      dir.create();
      // An equation that is never closed must make main throw InternalError.
      convert(doc("\\begin{equation}\na\n"));
      fail("an unterminated equation must stop the conversion");
    } catch (InternalError e) {
    }
    dir.delete();
    dir.create();
    try {
      // Given without the document wrapper, an unclosed table must also throw InternalError.
      convert("\\begin{tabular}{c}\na\n");
      fail("an unterminated table must stop the conversion");
    } catch (InternalError e) {
    }
  }

  @Test public void bibliographyKeepsInputOrderAfterBody() throws Exception {
    String out = convert(doc("\\begin{thebibliography}{9}\n\\bibitem{a} First\n\\bibitem{b} Sec\nond\n"
                             + "\\item Third\\&\n\\end{thebibliography}\n"));
    Document d = parse(out);
    NodeList books = d.getElementsByTagName("book");
    assertEquals(3, books.getLength());
    assertEquals("a", ((Element) books.item(0)).getAttribute("id"));
    assertEquals(" Second", ((Element) books.item(1)).getTextContent());
    // The TeX escape \& is kept in the text as written.
    assertEquals(" Third\\&", books.item(2).getTextContent());
    // The bibliography is written after body closes, even though it appears inside the document in
    // the source.
    assertTrue(out.indexOf("</body>") < out.indexOf("<bibliography>"));
    dir.delete();
    dir.create();
    // A document with no thebibliography must produce no bibliography element.
    assertFalse(convert(doc("plain\n")).contains("bibliography"));
  }

  @Test public void equationsAndOptions() throws Exception {
    String tex = "\\newcommand{\\R}[1]{#1^2}\n" + doc("$\\R{x}$ \\ref{e}\n\\begin{equation}\\label{e}\na & b<c\n\\end{equation}\n");
    String plain = convert(tex);
    // Without options, & stays inside the equation and the macro call remains unexpanded TeX.
    assertEquals("a & b<c", first(parse(plain), "equation").getTextContent().trim());
    assertTrue(plain, plain.contains("\\R{x}") && plain.contains("<a href=\"#e\"/>"));
    dir.delete();
    dir.create();
    String opt = convert(tex, "-noand", "-noeqref", "-exmacro", "-lang", "en");
    // -lang sets xml:lang on doc, and -noand replaces the & in the equation with spaces.
    assertTrue(opt, opt.contains("<doc xml:lang=\"en\">") && opt.contains("a   b"));
    // -exmacro expands the \newcommand, so \R{x} is written as x^2.
    assertTrue(opt, opt.contains("<span normalizer=\"tex\">x^2</span> \n"));
    // Reuses the t.tex written as UTF-8 and overwrites t.sdoc; only the UTF-16 XML declaration at
    // the start is checked.
    Tex2Sdoc.main(new String[] {"-encoding", "UTF-16", new File(dir.getRoot(), "t.tex").getPath()});
    String wide = new String(Files.readAllBytes(new File(dir.getRoot(), "t.sdoc").toPath()), "UTF-16");
    assertTrue(wide, wide.startsWith("<?xml version='1.0' encoding=\"UTF-16\" ?>"));
  }

  @Test public void usageAndMissingFile() throws Exception {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      // Both streams go to one buffer so usage and error messages can be checked together; the
      // finally block restores them even if main throws.
      System.setOut(new PrintStream(buf));
      System.setErr(new PrintStream(buf));
      // No arguments must print the usage line with the default encoding and language.
      Tex2Sdoc.main(new String[0]);
      File missing = new File(dir.getRoot(), "none.tex");
      // A missing input must report an I/O error and must not create an output file.
      Tex2Sdoc.main(new String[] {missing.getPath()});
      Tex2Sdoc.main(new String[] {"-encoding", "UTF-8", dir.newFile("u.tex").getPath()});
      // Written with the platform default charset and read with the reset default Shift_JIS
      // encoding; only ASCII is written, so the bytes are the same in both.
      Files.write(new File(dir.getRoot(), "v.tex").toPath(), doc("\\begin{verbatim}\n\\end{verbatim}\n").getBytes());
      Tex2Sdoc.main(new String[] {new File(dir.getRoot(), "v.tex").getPath()});
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    String printed = buf.toString();
    assertTrue(printed, printed.contains("[-encoding (Shift_JIS)] [-lang (ja)] (TeX files)"));
    assertTrue(printed, printed.contains("I/O error. Couldn't translate the file"));
    assertFalse(new File(dir.getRoot(), "none.sdoc").exists());
    assertTrue(printed, printed.contains("Unknown environment [verbatim]"));
  }

}
