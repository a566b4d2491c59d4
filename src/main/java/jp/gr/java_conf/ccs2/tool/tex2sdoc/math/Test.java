/*
 * Interactive console driver for the TeX-to-MathML translator. main keeps reading lines: a blank
 * line prompts again, "." ends, "test" runs the fixed samples in selfTest and then ends, and
 * anything else goes to translate, which prints the MathML and its log. Once "tree" has been
 * entered, every later translation also shows its object tree in one TreeStructureViewer, created
 * on first use and refreshed after that.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import jp.gr.java_conf.ccs2.jdk11.comp.TreeStructureViewer;
import jp.gr.java_conf.ccs2.jdk11.lang.EasyMain;
import jp.gr.java_conf.ccs2.jdk11.util.TreeStructure;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.TeXUtil;

public class Test extends EasyMain {
  public static void main(String[] args) {
    TreeStructureViewer viewer = null;
    String src = null;
    TreeStructure objectTree = null;
    boolean tree = false;

    for (; ; ) {
      //　文字列を読み込む．終了判定．
      src = read("Input tex source ([.]:quit)", "");
      if (src == null || src.equals(""))
        continue;
      else if (src.equals("."))
        break;
      else {
        // "tree" only switches the viewer on for the rest of the run; the word itself is still
        // passed to translate as source below.
        if (src.equals("tree"))
          tree = true;
        if (src.equals("test")) {
          selfTest();
          break;
        } else {
          objectTree = translate(src);
        }
      }
      if (!tree)
        continue;

      // TreeStructureを描画
      if (viewer == null) {
        // The viewer is created once and reused after that. objectTree is null when translation
        // failed.
        viewer = new TreeStructureViewer(objectTree);
      } else {
        viewer.setTree(objectTree);
      }
    }
  } // end main

  /**
   * Returns the parsed expression tree, or null when building it fails; an error from the later
   * MathML pass is printed, but the tree already built is still returned. getObjectTree gets the
   * source after TeXUtil.prepareTeXSource, while translate is given the raw input.
   */
  static TreeStructure translate(String src) {
    Expression objectTree = null;
    try {
      TeX2MathML t2mml = new TeX2MathML();
      t2mml.setEntity(true); // output entities
      objectTree = t2mml.getObjectTree(TeXUtil.prepareTeXSource(src));
      print(t2mml.translate(src));			// MathMLの出力
      print(t2mml.getLog());
      print("<br/>");
    } catch (TeX2MathMLException e) {
      // エラーの出力
      print(e.getMessage());
    }
    catch (ParseException pe) {
      // エラーの出力（javacc本来の出力を行う）
      print(pe.getMessage());
    } catch (TokenMgrError e) {
      // The lexer error carries the row and column where reading stopped, printed under the raw
      // source between dashed lines.
      print(e.getMessage() + "\n-----\n" + src + "\n----\n" + "  row:" + e.getErrorRows() + "  col:" + e.getErrorCols());
    }
    return objectTree;
  }

  static void selfTest() {
    String[] tests = {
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

    // Each sample is translated only for its printed output; the returned trees are dropped.
    for (int i = 0; i < tests.length; i++) {
      translate(tests[i]);
    }
  }
}
