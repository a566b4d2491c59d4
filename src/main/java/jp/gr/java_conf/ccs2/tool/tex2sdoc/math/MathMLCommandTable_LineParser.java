/*
 * Builds one command handler from one bundle entry of comma-separated fields. The first character
 * of the first field selects the kind: '*' ignore, '%' a class loaded by name, '#' a temporary
 * command, '^' an accent, '!' a text tag. Any other first field is a normal tag, which may carry a
 * braced argument order and then a bracketed option pair before the output name. The remaining
 * fields become the handler's arguments, and a malformed entry throws InternalError through
 * error().
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.ArgumentInfo;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.TeXUtil;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler.AccentHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler.IgnoreCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler.SimpleCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler.SimpleTemporaryCommandHandler;
import jp.gr.java_conf.ccs2.tool.tex2sdoc.math.handler.TextHandler;

/**
  * MathMLCommandTable付属クラス
  * 設定ファイルの1行を読み込んでそのMathMLタグに対応するCommandHandlerを
  * 構築する
  * @see MathMLCommandHandler
  * @see MathMLCommandTable
  */
class MathMLCommandTable_LineParser {
    MathMLCommandHandler handler;
    String cmdName;
    MathMLCommandTable_LineParser(String cmdName, String entry) {
        this.cmdName = cmdName;
        init(entry);
    }
    MathMLCommandHandler getHandler() {
        return handler;
    }
    void init(String entry) {
        String[] entries = StringUtil.split(entry,",");
        // error throws, so the code below is reached only with at least one field.
        if(entries==null || entries.length==0) error();
        if(entries[0].charAt(0)=='*') {   // ignored command
            handler = new IgnoreCommandHandler(cmdName);
            return;
        }
        if(entries[0].charAt(0)=='%') {   // native class
            // Failures in loading or instantiating the class are only printed, leaving handler
            // null, which addTable then skips.
            loadNativeClass(entries[0].substring(1));
            return;
        }
        if(entries[0].charAt(0)=='#') {
            buildInterruptTag(entries[0].substring(1));
            return;
        }
        if(entries[0].charAt(0)=='^') {   // lookahead accent
            // The second field is taken as the accent; no further fields are read.
            buildAccentTag(entries[0].substring(1), entries[1]);
            return;
        }

        // normal tags
        String[] arguments = new String[entries.length-1];  // 先頭以外の要素
        for(int i=0; i<entries.length-1; i++) {
            arguments[i] = entries[i+1];
        }

        // text tag
        if(entries[0].charAt(0)=='!') {
            buildTextTag(entries[0].substring(1), arguments);
            return;
        }

        // argument arrangement
        int[] arrange = null;
        // The checks run in sequence, so an entry must give the order first, then the option, then
        // the output name, as in {10}[..]name.
        if(entries[0].charAt(0)=='{') { // {並び順}
            ArgumentInfo ai = TeXUtil.parseMatchedBrace(entries[0], 0, 1);
            if(ai==null) {
                System.err.println("wrong arrangement");
                error();
            }
            String arran = ai.contents[0];
            // Strips the braced group, leaving the rest of the field for the option check and the
            // output name.
            entries[0]=entries[0].substring(ai.endPos);
            arrange = new int[arran.length()];
            try {
                for(int i=0; i<arran.length(); i++) {
                    // Each single digit is one argument index, so only indices 0 to 9 can be
                    // named; "{10}" gives arrange {1,0}.
                    arrange[i] = Integer.parseInt(arran.substring(i,i+1));
                }
            } catch(NumberFormatException exc) {
                System.err.println("wrong arrangement number.");
                error();
            }
        }


        // optional argument
        String option1=null, option2=null;
        if(entries[0].charAt(0)=='[') {
            // Two bracketed groups are expected; their contents become option1 and option2, and
            // the text after them is the output name.
            ArgumentInfo opt = TeXUtil.parseMatchedBrace(entries[0], '[',']', 0, 2);
            if(opt==null) {
                System.err.println("wrong arrangement");
                error();
            }
            option1=opt.contents[0];
            option2=opt.contents[1];
            entries[0]=entries[0].substring(opt.endPos);
        }
        buildNormalTag(entries[0], arguments, arrange, option1, option2);
    }
    void loadNativeClass(String className) {
        try {
            handler = (MathMLCommandHandler)Class.forName(className).newInstance();
        } catch(java.lang.InstantiationException e) {
System.err.println("InstantiationException ["+e.getMessage()+"]");
        } catch(java.lang.IllegalAccessException e) {
System.err.println("IllegalAccessException ["+e.getMessage()+"]");
        } catch(ClassNotFoundException e) {
            System.err.println("can not load the class [" + className + "]");
        }
    }
    void buildNormalTag(String output, String[] arguments, int[] arrangement, String option1, String option2) {
        handler = new SimpleCommandHandler(output, arguments, arrangement, option1, option2);
    }
    void buildTextTag(String output, String[] arguments) {
        handler = new TextHandler(output, arguments);
    }
    void buildAccentTag(String main, String accent) {
        handler = new AccentHandler(main,accent);
    }
    void buildInterruptTag(String action) {
        handler = new SimpleTemporaryCommandHandler(action);
    }
    /**
     * Always throws, so callers need no code after calling it.
     */
    void error() {
        throw new InternalError("Error [" + cmdName + "] line in MathMLCommandHandler.properties");
    }
}
