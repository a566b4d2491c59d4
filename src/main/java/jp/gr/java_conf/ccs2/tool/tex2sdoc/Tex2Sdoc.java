/*
 * Converts LaTeX source files into XML documents with head, body and bibliography parts, writing
 * one output file per input. main reads options into static fields, then trans reads each file as
 * a list of lines and passes every line through a fixed chain of handlers; the first handler that
 * returns true consumes the line, and lines that no handler claims are escaped and copied into the
 * body. All handlers share static state: the output buffer out, the line iterator, restString for
 * text left after a command, documentMode (toggled by {document} lines), and the section stack.
 * Handlers for constructs that span several lines read further lines themselves through
 * getNextLine. Inline markup is first written as placeholder strings, and escape turns these into
 * real tags only after XML escaping.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import jp.gr.java_conf.ccs2.jdk11.lang.EasyWriter;
import jp.gr.java_conf.ccs2.jdk11.util.ResourceFile;
import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;

/**
 * All members are static and trans reuses the same fields for every file, so only one translation
 * can run at a time.
 */
public class Tex2Sdoc{

    /**
     * Used both in the XML declaration and as the encoding EasyWriter writes with, so the two
     * always agree.
     */
    static String encoding = "Shift_JIS";
    /**
     * Written as the xml:lang attribute of the root element.
     */
    static String lang = "ja";
    /**
     * Set by -noand; equation bodies then have each & replaced by a space.
     */
    static boolean noAnd = false;
    /**
     * Set by -noeqref; ref then removes both \ref and \eqref without writing a link.
     */
    static boolean noEqref = false;

    /**
     * Set by -exmacro together with macros, which otherwise stays null; each use of macros is
     * guarded by this flag.
     */
    static boolean expandMacro = false;
    static MacroManager macros;

    /**
     * Options and file names may be mixed. Options are recognised by substring, so any argument
     * containing, say, -lang is taken as that option, and -encoding and -lang take the following
     * argument as their value. Files are translated in the order given, and an InternalError from
     * trans leaves main, so the remaining files are not translated.
     */
    public static void main(String args[]){
	if ( args.length == 0 ){
	    usage();
	    return;
	}
	ArrayList files = new ArrayList();
	for ( int i = 0; i < args.length; i++ ){
	    if ( check(args[i], "-encoding") != -1 ){
		encoding = args[++i];
	    } else if ( check(args[i], "-lang") != -1 ){
		lang = args[++i];
	    } else if ( check(args[i], "-exmacro") != -1 ){
		expandMacro = true;
		macros = new MacroManager();
	    } else if ( check(args[i], "-noeqref") != -1 ){
		noEqref = true;
	    } else if ( check(args[i], "-noand") != -1 ){
		noAnd = true;
	    } else {
		files.add( args[i] );
	    }
	}
	for ( int i = 0; i < files.size(); i++ ){
	    String filename = (String)( files.get(i) );
	    trans( filename );
	    System.out.println("TeX file [" + filename + "] was translated successfully.");
	}
    }


    static void usage(){
	System.out.println("TeX2Sdoc (0.2.0) 2001/03/02  (C)2001 Yamada");
	System.out.println("% java jp.gr.java_conf.ccs2.tool.tex2sdoc.Tex2Sdoc [-encoding (Shift_JIS)] [-lang (ja)] (TeX files)");
    }


    /**
     * Count of input lines read so far in the current file. Handlers copy it into startLine before
     * reading ahead, so their error messages name the line where a construct began.
     */
    static int lineNumber = 0;
    /**
     * True between the two {document} lines. Before that, only comments, native commands and head
     * elements are handled, and every other line is dropped.
     */
    static boolean documentMode = false;
    /**
     * Set between \begin{description} and \end{description}, so item writes dt/dd pairs instead of
     * li.
     */
    static boolean descriptionMode = false;
    
    /**
     * Iterator over the current file's lines. The main loop advances it, and so does any handler
     * that needs the lines that follow.
     */
    static Iterator lines;
    /**
     * Unconsumed tail of a line after a command. The main loop processes it as the next line
     * before reading more input, and it keeps the loop running after the iterator is exhausted. It
     * bypasses getNextLine, so it is neither counted nor macro-expanded.
     */
    static String restString;
    /**
     * Bibliography output is collected separately because it is placed after </body>.
     */
    static StringBuffer bibliographyLines = new StringBuffer();
    /**
     * Builds the whole document in out and writes it in one go; a file that cannot be read is
     * reported and skipped. The head element stays open until a \maketitle line writes
     * </head><body>.
     */
    static void trans(String filename){
	AbstractList inputlines = ResourceFile.readFile(filename);
	if ( inputlines == null ){
	    System.err.println("I/O error. Couldn't translate the file, [" + filename + "]");
	    return;
	}

	bibliographyLines = new StringBuffer();
	out = new StringBuffer("<?xml version='1.0' encoding=\"" + encoding + "\" ?>\n");
	out.append("<doc xml:lang=\"" + lang + "\">\n");
	out.append("<head>\n");

	lines = inputlines.iterator();
	lineNumber = 0;
	// Handler order matters: head elements are matched in any mode, while every handler after the
	// documentMode check applies only inside the document body.
	while( lines.hasNext() || restString != null ){
	    String line;
	    if ( restString == null ){
		line = getNextLine();
	    } else {
		line = restString;
		restString = null;
	    }
	    // Comment lines are taken first, so the commands in them are not acted on.
	    if ( comment(line) ) continue;
	    if ( nativeCommand(line) ) continue;

	    if ( title(line) ) continue;
	    if ( author(line) ) continue;
	    if ( date(line) ) continue;
	    if ( abstracts(line) ) continue;
	    // Preamble lines that no earlier handler took are dropped here.
	    if ( ! documentMode ) continue;

	    if ( maketitle(line) ) continue;
	    if ( sectionCommand(line) ) continue;
	    if ( environment(line) ) continue;
	    if ( newpage(line) ) continue;
	    if ( ignoreCommand(line) ) continue;

	    // Fallback: the line is ordinary text and goes through full inline conversion and
	    // escaping.
	    if ( documentMode ){
		out.append( escape(line) ).append( "\n" );
	    }
	}
	// Closes every section still open, innermost first, because a section is otherwise closed only
	// when a later heading of the same or a higher level appears.
	for(;;){
	    if ( sectionStack.empty() ){
		break;
	    }
	    SectionPack secPack = (SectionPack)(sectionStack.pop());
	    out.append(secPack.endTag);
	}
	// bibliographyLines goes after </body>, just before the root element closes.
	out.append("</body>\n");
	out.append(bibliographyLines.toString());
	out.append("</doc>\n");

	// The output name is the input name cut at its first dot, so paper.tex gives paper.sdoc. A
	// name with no dot gives out.sdoc, and a dot in a directory name also cuts the name there.
	int idx = filename.indexOf(".");
	String outputFileName = "out.sdoc";
	if ( idx != -1 ){
	    outputFileName = filename.substring(0, idx) + ".sdoc";
	}

	EasyWriter writer = new EasyWriter(outputFileName, encoding);
	writer.print(out.toString());
	writer.close();
    }

    /**
     * All reads from the input go through here, so lineNumber stays correct and body lines are
     * macro-expanded; lines read before documentMode is on are never expanded.
     */
    static String getNextLine(){
	// lineNumber counts lines taken from the input, starting at 1; syntaxError reports it.
	lineNumber++;
	String line = (String)lines.next();
	if ( expandMacro && documentMode ) line = macros.expandMacro(line);
	return line;
    }

    /**
     * Only prints the position; callers then throw InternalError themselves.
     */
    static void syntaxError(){
	System.err.println("Syntax error in " + lineNumber);
    }


    /**
     * Runs the inline converters, which write placeholder markup, without any XML escaping.
     * makeElement, inline and mathChar apply it to the lines they join, so those lines get the
     * same conversions. The order is fixed: math spans first, then the \\ line break, fonts,
     * sizes, footnotes, citations and references.
     */
    static String escapeLite( String line ){
	line = mathChar(line);
	line = newline(line);
	line = bf(line);
	line = it(line);
	line = tt(line);
	line = em(line);
	line = large(line);
	line = small(line);
	line = note(line);

	line = cite(line);
	line = ref(line);
	return line;
    }

    /**
     * Inline conversion must come first. The placeholders it writes contain none of the characters
     * escaped below, so they survive and are then turned back into <, > and quotes. Input text
     * that happens to contain a placeholder string is turned into markup the same way.
     */
    static String escape( String line ){
	line = escapeLite(line);
	line = StringUtil.replace(line, "&", "&amp;");
	line = StringUtil.replace(line, "<", "&lt;");
	line = StringUtil.replace(line, ">", "&gt;");

	line = StringUtil.replace(line, "\"", "&quot;");
	line = StringUtil.replace(line, "\'", "&apos;");

	line = StringUtil.replace(line, "\uff5e", "&#xFF5E;"); // FULLWIDTH TILDE
	line = StringUtil.replace(line, "\u2015", "&#x2015;"); // HORIZONTAL BAR
	line = StringUtil.replace(line, "~", ""); // tilde is dropped
	line = StringUtil.replace(line, "\uffe5", "&#xFFE5;"); // FULLWIDTH YEN SIGN
	line = StringUtil.replace(line, "\uffe3", "&#xFFE3;"); // FULLWIDTH MACRON
	line = StringUtil.replace(line, "\uff3c", "&#xFF3C;"); // FULLWIDTH BACKSLASH
	line = StringUtil.replace(line, "\u2225", "&#x2225;"); // PARALLEL TO
	line = StringUtil.replace(line, "\uff0d", "&#xFF0D;"); // FULLWIDTH HYPHEN-MINUS

	// restore the markup generated by the inline converters
	line = StringUtil.replace(line, ilt, "<");
	line = StringUtil.replace(line, igt, ">");
	line = StringUtil.replace(line, iquote, "\"");
	return line;
    }

    // placeholders for markup that has to survive escaping
    static String ilt = "#INTIKI-LT";
    static String igt = "#INTIKI-GT";
    static String iquote = "#INTIKI-QUOTE";

    static String makeElement(String line, String cmd){
	return makeElement(line, cmd, cmd);
    }

    /**
     * Returns null when \cmd{ is absent. The argument ends at the first } after the command, not
     * at the matching brace, so \title{A {B} C} yields the content "A {B". Text before the command
     * is copied without escaping. If the line holds no }, the following lines are appended until
     * one does, and reaching the end of input is a syntax error.
     */
    static String makeElement(String line, String cmd, String element){
	String chkWord = "\\" + cmd + "{";
	int idx = line.indexOf(chkWord);
	if ( idx == -1 ) return null;
	int lastidx = line.indexOf("}", idx);
	if ( lastidx == -1 ){
	    while ( lines.hasNext() ){
		line = line + escapeLite(getNextLine());
		lastidx = line.indexOf("}", idx);
		if ( lastidx >= 0 ) break;
	    }
	    if ( lastidx == -1 ){
		syntaxError();
		throw new InternalError();
	    }
	}
	// When text follows the closing brace, the rest after the brace is kept for the main loop.
	if ( lastidx < line.length()-1 ){
	    restString = line.substring(lastidx+1);
	}
	// The content is escaped, and the trailing newline keeps each element on its own output line.
	return line.substring(0,idx) + "<" + element + ">" + escape(line.substring(idx+chkWord.length(), lastidx))
	    + "</" + element + ">\n";
    }

    /**
     * title, author, date and abstracts differ only in the command they look for; each one appends
     * the element and consumes the line.
     */
    static boolean title(String line){
	String result = makeElement(line, "title");
	if ( result == null ) return false;
	out.append(result);
	return true;
    }

    static boolean author(String line){
	String result = makeElement(line, "author");
	if ( result == null ) return false;
	out.append(result);
	return true;
    }

    static boolean date(String line){
	String result = makeElement(line, "date");
	if ( result == null ) return false;
	out.append(result);
	return true;
    }

    static boolean abstracts(String line){
	String result = makeElement(line, "abstract");
	if ( result == null ) return false;
	out.append(result);
	return true;
    }


    /**
     * Writes the boundary between head and body, so the output has a <body> start tag only if a
     * \maketitle line is met. Text before the command is dropped. Text after it is kept for the
     * main loop only when at least two characters follow, because the test compares against
     * length-1.
     */
    static boolean maketitle(String line){
	String chkWord = "\\maketitle";
	int idx = line.indexOf(chkWord);
	if ( idx != -1 ){
	    out.append("</head>\n<body>\n");
	    idx = idx + chkWord.length();
	    if ( idx < line.length()-1 ){
		restString = line.substring(idx);
	    }
	    return true;
	}
	return false;
    }

    /**
     * None of the strings checked here contains another, so the order does not change which
     * handler matches.
     */
    static boolean sectionCommand(String line){
	if ( section(line) ) return true;
	if ( subsection(line) ) return true;
	if ( part(line) ) return true;
	if ( chapter(line) ) return true;
	if ( subsubsection(line) ) return true;
	if ( appendix(line) ) return true;
	return false;
    }

    /**
     * Open sections, stored as SectionPack entries that hold the end tag and the level. Levels run
     * from 0 for appendix and 1 for part to 5 for subsubsection, and deeper levels sit above
     * shallower ones.
     */
    static Stack sectionStack = new Stack();

    /**
     * Accepts both the plain and the starred command. Before opening, it pops and closes every
     * open section whose level is at least the new one: with section (3) and subsection (4) open,
     * a new \section closes the subsection and then the section. appendix has level 0, so it
     * closes everything, and later headings nest inside it. The title runs to the first } and must
     * be on the same line. Text after it is not written, although label searches the whole line.
     */
    static String section(String line, String cmd, String element, String title, int level){
	String chkWord = "\\" + cmd + "{";
	int idx = line.indexOf(chkWord);
	if ( idx == -1 ){
	    chkWord = "\\" + cmd + "*{";
	    idx = line.indexOf(chkWord);
	    if ( idx == -1 ) return null;
	}
	int lastidx = line.indexOf("}", idx);
	if ( lastidx == -1 ){
	    syntaxError();
	    throw new InternalError();
	}
	String endTag = "</" + element + ">\n\n";
	// close all open sections of the same or a deeper level
	for(;;){
	    if ( sectionStack.empty() ){
		break;
	    }
	    SectionPack secPack = (SectionPack)(sectionStack.peek());
	    if ( level > secPack.level ) break;
	    sectionStack.pop();
	    out.append(secPack.endTag);
	}
	sectionStack.push(new SectionPack(endTag, level));
	return line.substring(0,idx) + "<" + element + " " + title + "=\"" + escape(line.substring(idx+chkWord.length(), lastidx)) + "\"" + label(line) + ">\n";
    }

    /**
     * part through appendix each call section with their command, element name and level.
     */
    static boolean part(String line){
	String result = section(line, "part", "part", "title", 1);
	if ( result == null ) return false;
	out.append(result);
	return true;
    }

    static boolean chapter(String line){
	String result = section(line, "chapter", "chapter", "title", 2);
	if ( result == null ) return false;
	out.append(result);
	return true;
    }

    static boolean section(String line){
	String result = section(line, "section", "section", "title", 3);
	if ( result == null ) return false;
	out.append(result);
	return true;
    }

    static boolean subsection(String line){
	String result = section(line, "subsection", "subsection", "title", 4);
	if ( result == null ) return false;
	out.append(result);
	return true;
    }

    static boolean subsubsection(String line){
	String result = section(line, "subsubsection", "subsubsection", "title", 5);
	if ( result == null ) return false;
	out.append(result);
	return true;
    }

    static boolean appendix(String line){
	String result =  section(line, "appendix", "appendix", "title", 0);
	if ( result == null ) return false;
	out.append(result);
	return true;
    }

    /**
     * The first handler that matches consumes the whole line.
     */
    static boolean environment(String line){
	if ( equation(line) ) return true;
	if ( item(line) ) return true;
	if ( quote(line) ) return true;
	if ( figure(line) ) return true;
	if ( itemize(line) ) return true;
	if ( enumerate(line) ) return true;
	if ( description(line) ) return true;
	if ( table(line) ) return true;
	if ( tabbing(line) ) return true;
	if ( centerAlign(line) ) return true;
	if ( leftAlign(line) ) return true;
	if ( rightAlign(line) ) return true;
	if ( bibliography(line) ) return true;
	return false;
    }
    

    static String begin(String line, String env, String element){
	return begin(line, env, element, null);
    }

    /**
     * Returns null when \begin{env} is absent. Text before it is escaped and written ahead of the
     * opening tag. A remainder after it goes to restString only when at least two characters
     * follow. attr is written verbatim inside the tag.
     */
    static String begin(String line, String env, String element, String attr){
	String chkWord = "\\begin{" + env + "}";
	int idx = line.indexOf(chkWord);
	if ( idx == -1 ) return null;
	int restIdx = idx + chkWord.length();
	if ( restIdx < line.length()-1 ){
	    restString = line.substring(restIdx);
	}
	if ( StringUtil.isNull(attr) ){
	    return escape(line.substring(0,idx)) + "<" + element + ">\n";
	} else {
	    return escape(line.substring(0,idx)) + "<" + element + " " + attr + ">\n";
	}
    }

    /**
     * Mirror of begin for \end{env}; the blank line after the end tag separates blocks in the
     * output.
     */
    static String end(String line, String env, String element){
	String chkWord = "\\end{" + env + "}";
	int idx = line.indexOf(chkWord);
	if ( idx == -1 ) return null;
	int restIdx = idx + chkWord.length();
	if ( restIdx < line.length()-1 ){
	    restString = line.substring(restIdx);
	}
	return escape(line.substring(0,idx)) + "</" + element + ">\n\n";
    }
    
    /**
     * end is tried before begin, so a line holding both gets the closing tag first, and the
     * restString that begin sets replaces the one set by end. rightAlign, leftAlign, itemize,
     * enumerate, description and quote follow the same pattern.
     */
    static boolean centerAlign(String line){
	boolean result = false;
	String endResult = end(line, "center", "div");
	if ( endResult != null ){
	    out.append(endResult);
	    result = true;
	}
	String beginResult = begin(line, "center", "div", "style=\"text-align:center\"");
	if ( beginResult != null ){
	    out.append(beginResult);
	    result = true;
	}
	return result;
    }

    static boolean rightAlign(String line){
	boolean result = false;
	String endResult = end(line, "flushright", "div");
	if ( endResult != null ){
	    out.append(endResult);
	    result = true;
	}
	String beginResult = begin(line, "flushright", "div", "style=\"text-align:right\"");
	if ( beginResult != null ){
	    out.append(beginResult);
	    result = true;
	}
	return result;
    }

    static boolean leftAlign(String line){
	boolean result = false;
	String endResult = end(line, "flushleft", "div");
	if ( endResult != null ){
	    out.append(endResult);
	    result = true;
	}
	String beginResult = begin(line, "flushleft", "div", "style=\"text-align:left\"");
	if ( beginResult != null ){
	    out.append(beginResult);
	    result = true;
	}
	return result;
    }

    static boolean itemize(String line){
	boolean result = false;
	String endResult = end(line, "itemize", "ul");
	if ( endResult != null ){
	    out.append(endResult);
	    result = true;
	}
	// The list's id comes from a \label anywhere on the \begin line.
	String beginResult = begin(line, "itemize", "ul", label(line));
	if ( beginResult != null ){
	    out.append(beginResult);
	    result = true;
	}
	return result;
    }

    static boolean enumerate(String line){
	boolean result = false;
	String endResult = end(line, "enumerate", "ol");
	if ( endResult != null ){
	    out.append(endResult);
	    result = true;
	}
	String beginResult = begin(line, "enumerate", "ol", label(line));
	if ( beginResult != null ){
	    out.append(beginResult);
	    result = true;
	}
	return result;
    }

    /**
     * Also switches descriptionMode, which item reads.
     */
    static boolean description(String line){
	boolean result = false;
	String endResult = end(line, "description", "dl");
	if ( endResult != null ){
	    out.append(endResult);
	    descriptionMode = false;
	    result = true;
	}
	String beginResult = begin(line, "description", "dl", label(line));
	if ( beginResult != null ){
	    out.append(beginResult);
	    descriptionMode = true;
	    result = true;
	}
	return result;
    }
    
    
    /**
     * Text before \item is dropped, and only the rest of this line becomes the item; any
     * continuation lines are later treated as ordinary text. In description mode an optional
     * [label] argument becomes <dt> and the text after it becomes <dd>; without that argument only
     * <dd> is written.
     */
    static boolean item(String line){
	String chkWord = "\\item";
	int idx = line.indexOf(chkWord);
	if ( idx == -1 ) return false;
	if ( descriptionMode ){
	    int textIdx = idx + chkWord.length();
	    ArgumentInfo argInfo = TeXUtil.parseMatchedBrace(line, '[', ']', textIdx, 1);
	    if ( argInfo != null ){
		textIdx = argInfo.endPos;
		out.append("<dt>").append(escape(argInfo.contents[0])).append("</dt>\n");
	    }
	    out.append("<dd>").append(escape(line.substring(textIdx))).append("</dd>\n");
	} else {
	    out.append("<li>").append(escape(line.substring(idx + chkWord.length()))).append("</li>\n");
	}
	return true;
    }


    static boolean quote(String line){
	boolean result = false;
	String endResult = end(line, "quote", "blockquote");
	if ( endResult != null ){
	    out.append(endResult);
	    result = true;
	}
	String beginResult = begin(line, "quote", "blockquote");
	if ( beginResult != null ){
	    out.append(beginResult);
	    result = true;
	}
	return result;
    }

    
    /**
     * Text before the % is kept; the remainder goes into an XML comment, with "--" broken up as
     * XML comments cannot hold it. Comment lines in the preamble are dropped.
     */
    static boolean comment(String line){
	String chkWord = "%";
	int idx = line.indexOf(chkWord);
	if ( idx == -1 ) return false;

	// only a % near the start of the line makes a comment line
	if ( idx >= 2 ) return false;
	if ( ! documentMode ) return true;

	// The escaped comment text has "--" replaced from left to right, so "---" becomes "- -".
	out.append(escape(line.substring(0,idx)))
	    .append("<!-- ").append(StringUtil.replace(escape(line.substring(idx+chkWord.length())), "--", "- ")).append(" -->\n");
	return true;
    }


    /**
     * The first keyword found wins. Text before it is escaped and kept, and text after it is
     * dropped. The break is written as alternatives for LaTeX and HTML output.
     */
    static boolean newpage(String line){
	String[] keywords = {"\\newpage", "\\clearpage"};
	int idx = -1;
	for ( int i = 0; i < keywords.length; i++ ){
	    idx = line.indexOf(keywords[i]);
	    if ( idx != -1 ) break;
	    if ( idx == -1 && i == keywords.length-1 ){
		return false;
	    }
	}
	out.append(escape(line.substring(0, idx)));
	out.append("<or><native format=\"latex\">\\clearpage</native><native format=\"html\"><hr/></native></or>\n\n");
	return true;
    }


    /**
     * Builds a self-closing tag from placeholders: element br with no attribute gives ilt + "br/"
     * + igt, which escape later turns into <br/>.
     */
    static String makeInlineEmptyTag(String element,String attr){
	if ( StringUtil.isNull(attr) ){
	    return ilt + element + "/" + igt;
	} else {
	    // Quotes in the attribute become the quote placeholder, so escape does not turn them into
	    // &quot;.
	    return ilt + element + " " + StringUtil.replace(attr, "\"", iquote) + "/" + igt;
	}
    }

    /**
     * Opening tag in placeholder form; quotes in attr are handled as in makeInlineEmptyTag.
     */
    static String makeInlineBTag(String element, String attr){
	if ( StringUtil.isNull(attr) ){
	    return ilt + element + igt;
	} else {
	    return ilt + element + " " + StringUtil.replace(attr, "\"", iquote) + igt;
	}
    }

    static String makeInlineETag(String element){
	return ilt + "/" + element + igt;
    }

    /**
     * content is not escaped here; escape handles it later together with the rest of the line.
     */
    static String makeInlineTag(String element, String attr, String content){
	return makeInlineBTag(element,attr) + content + makeInlineETag(element);
    }

    static String inline(String line, String mark1, String mark2, String element){
	return inline(line, mark1, mark2, element, null);
    }

    /**
     * Replaces every mark1...mark2 pair, scanning again from the start after each replacement
     * because the line changes. Each pass removes one mark1 and one mark2, so the loop ends. The
     * close is the first mark2 at or after mark1, not a matched brace. A line with no closing mark
     * has following lines joined, after escapeLite, until one contains it; reaching the end of
     * input is a syntax error.
     */
    static String inline(String line, String mark1, String mark2, String element, String attr){
	for(;;){
	    int idx = line.indexOf(mark1);
	    if ( idx == -1 ) break;
	    int idx2 = line.indexOf(mark2, idx);
	    if ( idx2 == -1 ){  
		while ( lines.hasNext() ){
		    line = line + escapeLite(getNextLine());
		    idx2 = line.indexOf(mark2, idx);
		    if ( idx2 >= 0 ) break;
		}
		if ( idx2 == -1 ){
		    syntaxError();
		    throw new InternalError();
		}
	    }
	    String result = makeInlineTag(element, attr, line.substring(idx+mark1.length(), idx2));
	    line = line.substring(0,idx) + result + line.substring(idx2+mark2.length());
	}
	return line;
    }



    // font styles
    static String bf(String line){
	// Longer commands go first where one is a prefix of another. If {\bf ran before {\bfseries,
	// then "{\bfseries x}" would match as {\bf with the content "series x". {\sffamily is also
	// mapped to b.
	line = inline(line, "{\\bfseries", "}", "b");
	line = inline(line, "\\textbf{", "}", "b");
	line = inline(line, "{\\bf", "}", "b");
	line = inline(line, "{\\sffamily", "}", "b");
	return line;
    }

    static String it(String line){
	// {\it comes last for the same prefix reason as in bf, and the slanted forms are mapped to i
	// as well.
	line = inline(line, "\\textit{", "}", "i");
	line = inline(line, "\\textsl{", "}", "i");
	line = inline(line, "{\\itshape", "}", "i");
	line = inline(line, "{\\slshape", "}", "i");
	line = inline(line, "{\\it", "}", "i");

	return line;
    }
    static String tt(String line){
	// {\ttfamily runs before its prefix {\tt.
	line = inline(line, "\\texttt{", "}", "tt");
	line = inline(line, "{\\ttfamily", "}", "tt");
	line = inline(line, "{\\tt", "}", "tt");
	return line;
    }

    static String em(String line){
	line = inline(line, "\\emph{", "}", "em");
	line = inline(line, "{\\em", "}", "em");
	return line;
    }

    // font sizes
    static String large(String line){
	line = inline(line, "{\\large", "}", "span", "style=\"font-size:120%\"");
	line = inline(line, "{\\Large", "}", "span", "style=\"font-size:144%\"");
	line = inline(line, "{\\LARGE", "}", "span", "style=\"font-size:173%\"");
	line = inline(line, "{\\huge", "}", "span", "style=\"font-size:208%\"");
	line = inline(line, "{\\Huge", "}", "span", "style=\"font-size:250%\"");
	return line;
    }
    static String small(String line){
	line = inline(line, "{\\small", "}", "span", "style=\"font-size:83%\"");
	line = inline(line, "{\\footnotesize", "}", "span", "style=\"font-size:69%\"");
	line = inline(line, "{\\scriptsize", "}", "span", "style=\"font-size:58%\"");
	line = inline(line, "{\\tiny", "}", "span", "style=\"font-size:48%\"");
	return line;
    }		

    /**
     * Footnote text stays inline as a note element and ends at the first } after \footnote{.
     */
    static String note(String line){
	return inline(line, "\\footnote{", "}", "note");
    }

    // citations
    static String cite(String line){
	// Each pass replaces the first \cite that remains. The citation becomes one empty link per
	// comma-separated key, and none of its own text is kept: \cite{a,b} gives two a elements with
	// href #a and #b. Keys are used exactly as split, without trimming.
	for(;;){
	    int idx = TeXUtil.findCmd(line, "\\cite", 0);
	    if ( idx == -1 ) break;
	    ArgumentInfo argInfo = TeXUtil.parseMatchedBrace(line, idx, 1);
	    if ( argInfo == null ){
		syntaxError();
		throw new InternalError();
	    }
	    String[] keys = StringUtil.split(argInfo.contents[0], ",");
	    if ( keys == null || keys.length == 0 ){
		syntaxError();
		System.err.println("Bug found in cite command.");
		throw new InternalError();
	    }
	    String result = line.substring(0,idx);
	    for ( int i = 0; i < keys.length; i++ ){
		result = result + makeInlineEmptyTag("a", "href=\"#" + keys[i] + "\"");
	    }
	    line = result + line.substring(argInfo.endPos);
	}
	return line;
    }

    // references
    static String ref(String line){
	// Each pass looks for \ref first and only then for \eqref, and replaces one command; the
	// method returns once neither is found. With -noeqref both commands are removed without
	// output.
	String[] keywords = {"\\ref", "\\eqref"};
	int idx = -1;
	for(;;){
	    for ( int i = 0; i < keywords.length; i++ ){
		idx = TeXUtil.findCmd(line, keywords[i], 0);
		if ( idx == -1 && i == keywords.length-1 ){
		    return line;
		}
		if ( idx != -1 ) break;
	    }
	    ArgumentInfo argInfo = TeXUtil.parseMatchedBrace(line, idx, 1);
	    if ( argInfo == null ){
		syntaxError();
		throw new InternalError();
	    }
	    String result = line.substring(0,idx);
	    if ( ! noEqref ){
		result = result + makeInlineEmptyTag("a", "href=\"#" + argInfo.contents[0] + "\"");
	    }
	    line = result + line.substring(argInfo.endPos);
	}
    }

    /**
     * Each TeX line break, written as two backslashes, becomes a placeholder <br/>.
     */
    static String newline(String line){
	return StringUtil.replace(line, "\\\\", makeInlineEmptyTag("br",null));
    }

    // inline math
    static String mathChar(String line){
	String mark1 = "$";
	String mark2 = "$";
	for(;;){
	    int idx = line.indexOf(mark1);
	    if ( idx == -1 ) break;
	    int idx2 = line.indexOf(mark2, idx + 1);
	    if ( idx2 == -1 ){
		while ( lines.hasNext() ){
		    line = line + escapeLite(getNextLine());
		    idx2 = line.indexOf(mark2, idx + 1);
		    if ( idx2 >= 0 ) break;
		}
		if ( idx2 == -1 ){
		    syntaxError();
		    throw new InternalError();
		}
	    }
	    String mstr = line.substring(idx+mark1.length(), idx2);
	    line = line.substring(0,idx) + makeInlineBTag("span", "normalizer=\"tex\"")
		+ mstr + makeInlineETag("span") + line.substring(idx2+mark2.length());
	}
	return line;
    }
    


    // tables
    static boolean table(String line){
	int startLine = Tex2Sdoc.lineNumber;
	String beginWord = "\\begin{tabular}";
	int idx = check(line, beginWord);
	if ( idx == -1 ) return false;
	out.append(escape(line.substring(0, idx))).append("\n");
	out.append("<table").append(label(line)).append(">\n<tbody>\n");
	boolean errorFlag = true;
	while ( lines.hasNext() ){
	    line = getNextLine();
	    
	    // A line holding \end{tabular} ends the table, and text before it is a last row. Otherwise
	    // a row is complete once it contains \\, and a line without it is joined with the next.
	    // Text after \begin{tabular} on the opening line, including the column spec, is not output.
	    for(;;){
		int idx_end = check(line, "\\end{tabular}");
		if ( idx_end != -1 ){
		    if ( line.substring(0,idx_end).trim().length() > 0 )
			parseLine(line.substring(0,idx_end));
		    errorFlag = false;
		    break;
		}
		int line_idx = check(line, "\\\\");
		if ( line_idx != -1 ){
		    parseLine(line);
		    break;
		}
		// Input ended inside a row; errorFlag stays set, the outer loop also ends, and the error
		// below is raised.
		if ( ! lines.hasNext() ) break;
		// Lines are joined with no separator between them.
		line = line + getNextLine();
	    }
	    
	    if ( ! errorFlag ) break;
	}
	if ( errorFlag ){
	    System.err.println("not found a terminator of Tabular environment "
			       + "(begin from " + startLine + ").");
	    throw new InternalError();
	}
	out.append("</tbody>\n</table>\n");
	return true;
    }

    
    /**
     * Each & starts a new cell, and anything after the first \\ (such as \hline) is dropped: "a &
     * b \\ \hline" gives the cells "a " and " b ". Each cell is escaped on its own.
     */
    static void parseLine(String line){
	out.append("<tr><td>");
	int idx0 = 0;
	// idx0 moves past each &, so the next search starts in the following cell.
	for(int idx = -1; ; idx0 = idx + 1 ){
	    idx = line.indexOf("&",idx0);
	    if ( idx == -1 ) break;
	    out.append(escape(line.substring(idx0, idx)));
	    out.append(" </td><td> ");
	}
	int idx_end = line.indexOf("\\\\",idx0);
	if ( idx_end == -1 ){
	    out.append(escape(line.substring(idx0)));
	} else {
	    out.append(escape(line.substring(idx0,idx_end)));
	}
	out.append(" </td></tr>\n");
    }
    
    
    /**
     * Same structure as table, except that a \kill line also ends a row and parseTabline splits
     * the cells on \>.
     */
    static boolean tabbing(String line){
	int startLine = Tex2Sdoc.lineNumber;
	String beginWord = "\\begin{tabbing}";
	int idx = check(line, beginWord);
	if ( idx == -1 ) return false;
	out.append(escape(line.substring(0, idx))).append("\n");
	out.append("<table").append(label(line)).append(">\n<tbody>\n");
	boolean errorFlag = true;
	while ( lines.hasNext() ){
	    line = getNextLine();
	    
	    for(;;){
		int idx_end = check(line, "\\end{tabbing}");
		if ( idx_end != -1 ){
		    if ( line.substring(0,idx_end).trim().length() > 0 )
			parseTabline(line.substring(0,idx_end));
		    errorFlag = false;
		    break;
		}
		int line_idx = check(line, "\\\\");
		if ( line_idx != -1 || check(line, "\\kill") != -1 ){
		    parseTabline(line);
		    break;
		}
		if ( ! lines.hasNext() ) break;
		line = line + getNextLine();
	    }
	    if ( ! errorFlag ) break;
	}
	if ( errorFlag ){
	    System.err.println("not found a terminator of Tabbing environment "
			       + "(begin from " + startLine + ").");
	    throw new InternalError();
	}
	out.append("</tbody>\n</table>\n");
	return true;
    }
    static void parseTabline(String line){
	// lines with \kill only set tab stops
	if ( line.indexOf("\\kill") != -1 ) return;

	out.append("<tr><td>");
	int idx0 = 0;
	// the \> separator is two characters long
	for(int idx = -1; ; idx0 = idx + 2 ){
	    idx = line.indexOf("\\>",idx0);
	    if ( idx == -1 ) break;
	    out.append(escape(line.substring(idx0, idx)));
	    out.append(" </td><td> ");
	}
	// Text after the row's \\ is dropped, as in parseLine.
	int idx_end = line.indexOf("\\\\",idx0);
	if ( idx_end == -1 ){
	    out.append(escape(line.substring(idx0)));
	} else {
	    out.append(escape(line.substring(idx0,idx_end)));
	}
	out.append(" </td></tr>\n");
    }
    

    // equations
    static boolean equation(String line){
	if ( equation_gen(line) ) return true;
	if ( eqnarray_gen(line) ) return true;
	return false;
    }

    /**
     * Text before \begin{equation} is escaped and written. The rest of that line is used only for
     * a \label, which becomes the element's id, and equationContent copies the body as raw TeX.
     */
    static boolean equation_gen(String line){
	String beginWord = "\\begin{equation}";
	int idx = check(line, beginWord);
	if ( idx == -1 ) return false;
	out.append(escape(line.substring(0, idx))).append("\n");
	String element = "equation";
	out.append("<" +  element + label(line) + ">\n");
	equationContent( element );
	out.append("</" + element + ">\n");
	return true;
    }

    /**
     * The rows are wrapped in a TeX array with column spec rcl inside one equation element, so the
     * & separators of the eqnarray rows act as array columns unless -noand replaces them. No
     * \label id is read here.
     */
    static boolean eqnarray_gen(String line){
	String beginWord = "\\begin{eqnarray}";
	int idx = check(line, beginWord);
	if ( idx == -1 ) return false;
	out.append(escape(line.substring(0, idx))).append("\n");
	String element = "equation";
	out.append("<" +  element + ">\n");
	out.append( "\\begin{array}{rcl}\n" );
	equationContent( "eqnarray" );
	out.append( "\\end{array}\n" );
	out.append("</" + element + ">\n");

	return true;
    }

    /**
     * Lines up to the terminator are copied as TeX source, with noAnd applied and then escapeXml.
     * Text after the terminator on its line is dropped. A missing terminator throws InternalError
     * naming the start line.
     */
    static void equationContent(String envName){
	int startLine = Tex2Sdoc.lineNumber;
	boolean errorFlag = true;
	while ( lines.hasNext() ){
	    String line = getNextLine();
	    String terminator = "\\end{" + envName + "}";
	    int idx_end = check(line, terminator);
	    if ( idx_end == -1 ){
		out.append(escapeXml(noAnd(line))).append("\n");
	    } else {
		out.append(escapeXml(noAnd(line.substring(0,idx_end)))).append("\n");
		errorFlag = false;
		break;
	    }
	}
	if ( errorFlag ){
	    System.err.println("not found a terminator of [" + envName + "] environment "
			       + "(begin from " + startLine + ").");
	    throw new InternalError();
	}
    }

    /**
     * Replaces every & with a space when -noand is given; otherwise returns the line unchanged.
     */
    static String noAnd(String line){
	if ( ! noAnd ) return line;
	return StringUtil.replace(line, "&", " ");
    }

    /**
     * Escapes only &, <, > and ", for TeX source kept as it is (equations, attributes, natives).
     */
    static String escapeXml(String line){
	line = StringUtil.replace(line, "&", "&amp;");
	line = StringUtil.replace(line, "<", "&lt;");
	line = StringUtil.replace(line, ">", "&gt;");
	return StringUtil.replace(line, "\"", "&quot;");
    }


    // labels
    static String label(String line){
	String result = "";
	int idx = TeXUtil.findCmd(line, "\\label", 0);
	if ( idx != -1 ){
	    ArgumentInfo argInfo = TeXUtil.parseMatchedBrace(line, idx, 1);
	    if ( argInfo == null ){
		syntaxError();
		throw new InternalError();
	    }
	    result = " id=\"" + argInfo.contents[0] + "\"";
	}
	return result;
    }


    /**
     * Output buffer of the file being translated. trans creates it with the XML declaration and
     * the start of the root element, and every handler appends to it in document order.
     */
    static StringBuffer out;

    /**
     * Each \begin{thebibliography} adds its own bibliography block to bibliographyLines, and text
     * after the begin command on its line is ignored. An entry starts at any line containing item,
     * which matches both \bibitem and \item; all other lines are continuations.
     */
    static boolean bibliography(String line){
	int startLine = Tex2Sdoc.lineNumber;
	String beginWord = "\\begin{thebibliography}";
	int idx = check(line, beginWord);
	if ( idx == -1 ) return false;
	out.append(escape(line.substring(0, idx))).append("\n");

	// the bibliography is written after </body>
	bibliographyLines.append("<bibliography>\n");

	// The line right after \begin{thebibliography} becomes the first entry when it holds an item;
	// otherwise it only joins an entry if a continuation line follows before any item.
	String entryText = getNextLine();


	// Used as a list: entries are pushed in source order and later read from the bottom, so they
	// come out in that same order.
	Stack itemStack = new Stack();
	if ( check(entryText, "item") != -1 ) itemStack.push( parseBibitem(entryText) );

	boolean errorFlag = true;
	while ( lines.hasNext() ){
	    String nextLine = getNextLine();
	    int idx_bibitem = check(nextLine, "bibitem");
	    int idx_item = check(nextLine, "item");
	    if ( idx_bibitem != -1 || idx_item != -1 ){
		itemStack.push( parseBibitem(nextLine) );
		entryText = nextLine;
		continue;
	    }

	    int idx_end = check(nextLine, "\\end{thebibliography}");
	    if ( idx_end != -1 ){
		errorFlag = false;
		break;
	    }

	    // a continuation line replaces the last entry with the joined text
	    if ( ! itemStack.isEmpty() ){
		itemStack.pop();
	    }
	    // entryText holds the text of the entry being built, so each continuation reparses the
	    // whole joined text.
	    entryText = entryText + nextLine;
	    itemStack.push( parseBibitem(entryText) );
	}
	if ( errorFlag ){
	    System.err.println("not found a terminator of Bibliography environment "
			       + "(begin from " + startLine + ").");
	    throw new InternalError();
	}

	while ( ! itemStack.isEmpty() ){
	    bibliographyLines.append( (String)itemStack.firstElement() );
	    itemStack.removeElementAt(0);
	}
	bibliographyLines.append("</bibliography>\n");

	return true;
    }

    /**
     * "\bibitem{key} text" gives a book with id "key" and the rest of the line as title. Otherwise
     * the text after \item becomes the title and no id is set. The title is escaped by escapeXml.
     */
    static String parseBibitem(String line){
	StringBuffer result = new StringBuffer();
	String chkWord = "\\bibitem";
	int idx = line.indexOf(chkWord);
	if ( idx != -1 ){
	    ArgumentInfo argInfo = TeXUtil.parseMatchedBrace(line, idx+chkWord.length(), 1);
	    if ( argInfo == null ){
		syntaxError();
		throw new InternalError();
	    }
	    // The key becomes the id as written, without escaping.
	    result.append("<book id=\"").append(argInfo.contents[0]).append("\">");
	    result.append("<title>").append(escapeXml(line.substring(argInfo.endPos))).append("</title>");
	    result.append("</book>\n");
	    return result.toString();
	}
	chkWord = "\\item";
	idx = line.indexOf(chkWord);
	result.append("<book>");
	result.append("<title>").append(escapeXml(line.substring(idx+chkWord.length()))).append("</title>");
	result.append("</book>\n");
	return result.toString();
    }
	    
    
    // figures
    static boolean figure(String line){
	int startLine = Tex2Sdoc.lineNumber;
	String beginWord = "\\begin{figure}";
	int idx = check(line, beginWord);
	if ( idx == -1 ) return false;
	out.append(escape(line.substring(0, idx))).append("\n");
	String element = "figure";
	String attr = "";
	String idAttr = "";
	String titleAttr = "";
	String srcAttr ="";

	boolean errorFlag = true;
	while ( lines.hasNext() ){
	    line = getNextLine();

	    int idx_cmd = TeXUtil.findCmd(line, "\\includegraphics", 0);
	    if ( idx_cmd != -1 ){
		// Each key=value in the optional [...] argument becomes key="value", so
		// [width=5cm,angle=90] gives width="5cm" angle="90". A null result is taken to mean no
		// options.
		ArgumentInfo argInfo = TeXUtil.parseMatchedBrace(line, '[', ']', idx_cmd, 1);
		if ( argInfo != null ){
		    String[] options = StringUtil.split(argInfo.contents[0], ",");
		    if ( options != null && options.length != 0 ){
			for ( int i = 0; i < options.length; i++ ){
			    attr = attr + " " + StringUtil.replace(options[i], "=", "=\"") + "\"";
			}
		    }
		}

		// The required {file} argument becomes src and is read from the same command position.
		argInfo = TeXUtil.parseMatchedBrace(line, idx_cmd, 1);
		if ( argInfo == null ){
		    syntaxError();
		    throw new InternalError();
		}
		srcAttr = " src=\"" + argInfo.contents[0] + "\"";
	    }

	    int idx_cap = TeXUtil.findCmd(line, "\\caption", 0);
	    if ( idx_cap != -1 ){
		ArgumentInfo argInfo = TeXUtil.parseMatchedBrace(line, idx_cap, 1);
		if ( argInfo == null ){
		    syntaxError();
		    throw new InternalError();
		}
		// The caption is only XML-escaped, so TeX commands in it are kept as text.
		titleAttr = " title=\"" + escapeXml(argInfo.contents[0]) + "\"";
	    }

	    int idx_label = TeXUtil.findCmd(line, "\\label", 0);
	    if ( idx_label != -1 ){
		ArgumentInfo argInfo = TeXUtil.parseMatchedBrace(line, idx_label, 1);
		if ( argInfo == null ){
		    syntaxError();
		    throw new InternalError();
		}
		idAttr = " id=\"" + argInfo.contents[0] + "\"";
	    }

	    int idx_end = check(line, "\\end{figure}");
	    if ( idx_end != -1 ){
		errorFlag = false;
		break;
	    }
	}
	if ( errorFlag ){
	    System.err.println("not found a terminator of Figure environment "
			       + "(begin from " + startLine + ").");
	    throw new InternalError();
	}

	out.append("<" +  element + " " + idAttr + titleAttr + srcAttr + attr + "/>\n");
	return true;
    }


    /**
     * Keeps a line as LaTeX in a native element, from the first matching command onward, with the
     * text before it escaped as body text. The commands are \set (any command starting so, such as
     * \setlength), \def, \newcommand, \noindent and the skip commands. This runs before the
     * documentMode check, so preamble definitions end up in the head. With -exmacro, \def and
     * \newcommand lines are also registered with macros, and getNextLine expands them in later
     * body lines.
     */
    static boolean nativeCommand(String line){
	int idx = check(line, "\\set");
	if ( idx == -1 ){
	    idx = check(line, "\\def");
	    if ( idx != -1 ){
		if ( expandMacro ){
		    macros.addMacro(line);
		}
	    } else {
		idx = check(line, "\\newcommand");
		if ( idx != -1 ){
		    if ( expandMacro ){
			macros.addMacro(line);
		    }
		} else {
		    idx = check(line, "\\noindent");
		    if ( idx == -1 ){
			// Any line containing {document}, whether begin or end, flips documentMode and is
			// consumed without output.
			if ( check(line, "{document}") != -1 ){
			    if ( documentMode ){
				documentMode = false;
			    } else {
				documentMode = true;
			    }
			    return true;
			}
			idx = check(line, "\\bigskip");
			if ( idx == -1 ){
			    idx = check(line, "\\medskip");
			    if ( idx == -1 ){
				idx = check(line, "\\smallskip");
				if ( idx == -1 ){
				    return false;
				}
			    }
			}
		    }
		}
	    }
	}

	out.append(escape(line.substring(0,idx)));
	out.append("<native format=\"latex\">" + escapeXml(line.substring(idx)) + "</native>\n");
	return true;
    }


    /**
     * Drops whole lines of environments that no earlier handler took. A \begin reports the
     * environment's name on stderr, and a \end is dropped silently.
     */
    static boolean ignoreCommand(String line){
	String chkWord = "\\begin{";
	int idx = check(line, chkWord);
	if ( idx != -1 ){
	    int idx2 = line.indexOf("}", idx);
	    System.err.println("Unknown environment [" + line.substring(idx+chkWord.length(), idx2) + "]");
	    return true;
	}
	if ( check(line, "\\end{") != -1 ){
	    return true;
	}

	return false;
    }

    /**
     * Plain substring search: returns the position of checkword anywhere in line, or -1, without
     * regard to word boundaries.
     */
    static int check(String line, String checkword){
	return line.indexOf(checkword);
    }

}
