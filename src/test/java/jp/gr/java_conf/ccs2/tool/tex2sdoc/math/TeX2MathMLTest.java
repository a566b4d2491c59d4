package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import jp.gr.java_conf.ccs2.jdk11.util.TreeStructure;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.MacroManager;

/**
 * TeX2MathML: the library call, the parser's rules and errors, the handlers and the environments.
 */
public class TeX2MathMLTest {

  /** The body inside the math element, oneline and without entities. */
  static String body(String tex) throws TeX2MathMLException {
    TeX2MathML t = new TeX2MathML();
    t.setOneline(true);
    String out = t.translate(tex);
    return out.substring(out.indexOf('>') + 1, out.lastIndexOf("</math>"));
  }

  /** The tree as the viewer shows it, children in brackets. */
  static String dump(TreeStructure t) {
    String s = t.getTreeNodeExpression();
    TreeStructure[] c = t.getTreeNodes();
    if (c == null) return s;
    s += "[";
    for (int i = 0; i < c.length; i++) s += (i > 0 ? "," : "") + dump(c[i]);
    return s + "]";
  }

  static void assertError(String tex, int rows, int cols, String message) {
    try {
      new TeX2MathML().translate(tex);
      fail(tex);
    } catch (TeX2MathMLException e) {
      assertEquals(tex, rows, e.getErrorRows());
      assertEquals(tex, cols, e.getErrorCols());
      assertTrue(e.getErrorMessage(), e.getErrorMessage().startsWith(message));
    }
  }

  @Test
  public void translateReturnsMathElement() throws Exception {
    assertEquals("  <math xmlns=\"http://www.w3.org/1998/Math/MathML\">\n"
        + "    <msup>\n      <mi>x</mi>\n      <mn>2</mn>\n    </msup>\n"
        + "    <mo>+</mo>\n    <mn>5</mn>\n    <mi>x</mi>\n    <mo>=</mo>\n    <mn>0</mn>\n"
        + "  </math>\n", new TeX2MathML().translate("x^2+5x=0"));
  }

  @Test
  public void settersChangeOutput() throws Exception {
    TeX2MathML t = new TeX2MathML();
    t.setOneline(true);
    assertEquals("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mi>&#x3B1;</mi><mo>&#x3C;</mo></math>",
        t.translate("\\alpha<"));
    t.setEntity(true);
    assertEquals("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mi>&alpha;</mi><mo>&lt;</mo><mi>sin</mi></math>",
        t.translate("\\alpha<\\sin"));
    t.setEntity(false);
    t.setMathMLURI("urn:x");
    assertEquals("<math xmlns=\"urn:x\"><mi>x</mi></math>", t.translate("x"));
    t.setNameSpace("m");
    assertEquals("<m:math><m:msup><m:mi>x</m:mi><m:mn>2</m:mn></m:msup></m:math>", t.translate("x^2"));

    t = new TeX2MathML();
    t.setOneline(true);
    MacroManager m = new MacroManager();
    m.addMacro("\\newcommand{\\R}{\\mathbb{R}}");
    m.addMacro("\\newcommand{\\pair}[2]{(#1,#2)}");
    assertEquals("(,b) ({a},b)", m.expandMacro("\\pair{}{b} \\pair{{a}}{b}"));
    t.setMacroManager(m);
    assertEquals("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">"
        + "<mstyle mathvariant=\"double-struck\" ><mi>R</mi></mstyle></math>", t.translate("\\R"));
  }

  static final String[] SAMPLES = {
    "x^2+5x+6=0",
    "\\frac{1}{(1+n^2)}",
    "x=0 \\quad\\text{then,}\\quad f(x)=0",
    "\\text{The vector} \\quad\\vec{v} = \\binom{a}{b}",
    "\\overleftarrow{AB} \\quad\\stackrel{\\text{def}}{\\longleftarrow} \\quad\\overbrace{AB}^\\text{all}",
    "\\cfrac{-1}{1+\\cfrac{1}{(1-n^2)}}",
    "\\sqrt{\\frac{\\pi}{a}} = {\\displaystyle\\int_{-\\infty}^\\infty e^{-ax^2}\\>\\mathrm{d}x}",
    "\\left(\\begin{array}{cc}1&-\\gamma\\\\-\\gamma&1\\end{array}\\right)",
    "\\begin{array}{rcl}\\Xi(\\mu, T, V)  &=&  \\sum_{N=0}^{\\infty}\\frac{h^{-3N}}{N!}\\exp[N\\beta \\mu] \\int\\!\\!\\!\\int \\exp[-\\beta \\mathcal{H}_N(\\mathbf{r}^{N}, \\mathbf{p}^N)]  \\mbox{$\\mathrm{d}  \\mathbf{r}  $} ^{N}  \\mbox{$\\mathrm{d}  \\mathbf{p}  $} ^{N} \\nonumber \\\\ &=&  \\sum_{N=0}^{\\infty}\\frac{z^N}{N!}Z_N(V, T)\\end{array}",
    "\\begin{split}x_1 = 1 & x_2 = 2& x_3 = 0\\\\y_1 = 1 & y_2 = 2& y_3 = 0 \\end{split}",
    "\\begin{multiline} \\cfrac{\\partial \\langle N \\rangle}{\\partial \\beta\\mu}  \\\\ =    \\cfrac{\\partial^2 \\log\\Xi}{\\partial (\\beta\\mu)^2} \\nonumber\\\\  =  \\cfrac{ \\cfrac{\\partial^2 \\log\\Xi}{\\partial (\\beta\\mu)^2}\\Xi -   (\\cfrac{\\partial \\Xi}{\\partial \\beta\\mu})^2 }{\\Xi^2} \\nonumber \\\\ =  \\langle N^2 \\rangle -\\langle N \\rangle^2 \\end{multiline}",
    "|x| = \\begin{cases}x & when $(x > 0)$ \\\\ 0 & $x = 0$\\\\-x&$x<0$ \\end{cases}" };

  @Test
  public void samplesParseAsXml() throws Exception {
    for (int i = 0; i < SAMPLES.length; i++) {
      TeX2MathML t = new TeX2MathML();
      String out = t.translate(SAMPLES[i]);
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(out)));
      assertEquals(SAMPLES[i], "", t.getLog().trim());
    }
  }

  @Test
  public void parserRules() throws Exception {
    // scripts in either order, on a group, single-item arguments, numbers and brackets
    assertEquals("<msubsup><mi>a</mi><mn>1</mn><mn>2</mn></msubsup>", body("a_1^2"));
    assertEquals("<msubsup><mi>a</mi><mn>1</mn><mn>2</mn></msubsup>", body("a^2_1"));
    assertEquals("<msub><mrow><mi>a</mi><mi>b</mi></mrow><mrow><mi>n</mi></mrow></msub>", body("{ab}_{n}"));
    assertEquals("<mfrac><mrow><mi>a</mi></mrow><mrow><mi>b</mi></mrow></mfrac>", body("\\frac a b"));
    assertEquals("<mn>3.14</mn><mo>[</mo><mi>x</mi><mo>]</mo>", body("3.14[x]"));
    // \\uXXXX escapes read back, also in text; \\underline and \\uparrow stay commands
    assertEquals("<mi>\u03b1</mi><mi>\u3042</mi><mo>\u2266</mo>", body("\u03b1\u3042\u2266"));
    assertEquals("<mtext>\u3042 </mtext><mi>\u03b2</mi><mtext></mtext>", body("\\text{\u3042 $\u03b2$}"));
    assertEquals("<munder><mrow><mi>x</mi></mrow><mo>&#x5F;</mo></munder><mo>&#x2191;</mo>",
        body("\\underline{x}\\uparrow"));
    // the tree: scripts under the base, command arguments, environment, text argument as one identifier
    assertEquals("Exp[ID_^[x,NUM[1],{}[Exp[NUM[2]]]],OP[+],CMD[CMD:frac[Exp[ID[a]],Exp[ID[b]]]],"
        + "ENV[ENV:cases],CMD[CMD:text[ID[t u]]]]",
        dump(new TeX2MathML().getObjectTree("x_1^{2}+\\frac{a}{b}\\begin{cases}1\\end{cases}\\text{t u}")));
  }

  @Test
  public void malformedInputGivesPosition() throws Exception {
    assertError("x^", 1, 2, "Encountered \"<EOF>\" at line 1, column 2.");
    assertError("x\n{y", 2, 2, "Encountered \"<EOF>\" at line 2, column 2.");
    assertError("a}", 1, 2, "Encountered \"}\"");
    assertError("x^2^3", 1, 5, "Encountered \"^\"");
    assertError("\\begin{array}{c}x", 1, 17, "Encountered \"<EOF>\"");
    assertError("a\u0001b", 1, 2, "Lexical error at line 1, column 2.");
    assertError("a\\", 1, 3, "Lexical error at line 1, column 3.");
    try {
      new TeX2MathML().getObjectTree("\\text{abc");
      fail();
    } catch (ParseException e) {
      assertEquals(9, e.getErrorCols());
      assertTrue(e.getMessage().indexOf("\"}\"") != -1);
    }
    // a translator that failed half way through text still works
    TeX2MathML t = new TeX2MathML();
    t.setOneline(true);
    try {
      t.translate("{\\displaystyle\\text{a $x}}");
      fail();
    } catch (TeX2MathMLException e) {
      assertEquals(-1, e.getErrorRows());
    }
    assertEquals("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mi>x</mi></math>", t.translate("x"));
  }

  @Test
  public void tablesAndLog() throws Exception {
    TeX2MathML t = new TeX2MathML();
    t.setOneline(true);
    assertTrue(t.translate("\\sin\\alpha\\times\\hbar\\foo").endsWith(
        "><mi>sin</mi><mi>&#x3B1;</mi><mo>&#xD7;</mo><mi>&#x210F;</mi><mtext>foo</mtext></math>"));
    assertEquals("unknown character [hbar] : found in MathMLEntities.\n"
        + "unknown command [foo] : not found MathMLEntities and TeX2MathML tables.\n", t.getLog());
  }

  @Test
  public void simpleArrangementAndRootHandlers() throws Exception {
    assertEquals("<mstyle mathvariant=\"bold\" ><mi>x</mi></mstyle><mspace width=\"1em\" />",
        body("\\mathbf{x}\\quad"));
    assertEquals("<mo>(</mo><mfrac linethickness=\"0\" ><mrow><mi>a</mi></mrow><mrow><mi>b</mi></mrow>"
        + "</mfrac><mo>)</mo>", body("\\binom{a}{b}"));
    assertEquals("<mover><mrow><mi>b</mi></mrow><mrow><mi>a</mi></mrow></mover>", body("\\stackrel{a}{b}"));
    assertEquals("<msqrt><mrow><mi>x</mi></mrow></msqrt><mroot><mrow><mi>x</mi></mrow><mrow><mn>3</mn></mrow></mroot>",
        body("\\sqrt{x}\\sqrt[3]{x}"));
  }

  @Test
  public void textHandler() throws Exception {
    assertEquals("<mtext>a  b </mtext><msup><mi>x</mi><mn>2</mn></msup><mtext> c</mtext>",
        body("\\text{a  b $x^2$ c}"));
    assertEquals("<msup><mi>x</mi><mtext>if </mtext><mi>y</mi><mtext></mtext></msup>", body("x^\\mbox{if $y$}"));
  }

  @Test
  public void accentIgnoreAndInterruptHandlers() throws Exception {
    assertEquals("<mover><mrow><mi>v</mi></mrow><mo>&#x2192;</mo></mover>", body("\\vec{v}"));
    assertEquals("<mo>(</mo><mi>x</mi><mo>)</mo>", body("\\left(x\\right)\\nonumber"));
    // open to the end of the enclosing group, argument or formula, around inner groups and scripts
    assertEquals("<mrow><mstyle displaystyle=\"true\" ><msub><mi>x</mi><mrow><mn>1</mn></mrow></msub></mstyle>"
        + "</mrow><mi>y</mi>", body("{\\displaystyle x_{1}} y"));
    assertEquals("<mfrac><mrow><mstyle mathvariant=\"normal\" ><mi>a</mi></mstyle></mrow><mrow><mi>b</mi></mrow>"
        + "</mfrac>", body("\\frac{\\rm a}{b}"));
    assertEquals("<mstyle displaystyle=\"true\" ><mi>x</mi></mstyle>", body("\\displaystyle x"));
  }

  @Test
  public void environments() throws Exception {
    assertEquals("<mtable><mtr><mtd columnalign=\"left\" ><mi>a</mi></mtd><mtd columnalign=\"center\" ><mi>b</mi>"
        + "</mtd></mtr><mtr><mtd columnalign=\"left\" ><mi>c</mi></mtd><mtd columnalign=\"center\" ><mi>d</mi>"
        + "</mtd></mtr></mtable>", body("\\begin{array}{lc}a&b\\\\c&d\\end{array}"));
    assertEquals("<mo>{</mo><mtable><mtr><mtd columnalign=\"left\" ><mn>1</mn></mtd><mtd columnalign=\"left\" >"
        + "<mtext>x>0</mtext></mtd></mtr><mtr><mtd columnalign=\"left\" ><mn>0</mn></mtd><mtd columnalign=\"left\" >"
        + "<mtext></mtext><mi>x</mi><mtext></mtext></mtd></mtr></mtable>",
        body("\\begin{cases}1&x>0\\\\0&$x$\\end{cases}"));
    assertEquals("<mtable groupalign=\"left left \" ><mtr><maligngroup /><mi>a</mi><maligngroup /><mo>=</mo><mi>b</mi>"
        + "</mtr></mtable>", body("\\begin{split}a&=b\\end{split}"));
    assertEquals("<mtable><mtr><mtd columnalign=\"left\" ><mi>a</mi></mtd></mtr><mtr><mtd columnalign=\"center\" >"
        + "<mi>b</mi></mtd></mtr><mtr><mtd columnalign=\"right\" ><mi>c</mi></mtd></mtr></mtable>",
        body("\\begin{multiline}a\\\\b\\\\c\\end{multiline}"));
    // an environment inside another stays whole in the outer content
    assertEquals("<mtable><mtr><mtd columnalign=\"center\" ><mtable><mtr><mtd columnalign=\"center\" ><mn>1</mn>"
        + "</mtd></mtr></mtable></mtd></mtr></mtable>",
        body("\\begin{array}{c}\\begin{array}{c}1\\end{array}\\end{array}"));
  }
}
