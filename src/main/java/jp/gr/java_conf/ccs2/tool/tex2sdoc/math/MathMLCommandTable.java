/*
 * Maps TeX command names to MathML command handlers built from the MathMLCommandHandler properties
 * bundle. On the first lookup of a name not yet in the table, the bundle is loaded once. Every key
 * is then parsed into a handler through MathMLCommandTable_LineParser and stored in the static
 * table, so later lookups are plain table reads. A failed load sets loadFailed, so later misses
 * return null without retrying. The CommandContent lookup hands back a copy made by the shared
 * handler, while the String lookup returns the shared instance itself.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.gr.java_conf.ccs2.jdk11.util.StringUtil;

/**
  * MathMLで出力するOpenTeXt standardタグに対応する
  * {@link MathMLCommandHandler}を保持するクラス
  */
public class MathMLCommandTable {

    /**
     * MathMLCommandHanlderの情報を格納するテーブル.
     */
    static Hashtable table; 
    /**
     * デバッグ用フラグ。trueにあると、
     * HandlerのPropertiesをロードするときに読み込んだ内容を詳細にダンプする。
     */
    static boolean debug = false;

    public static MathMLCommandHandler getHandler(String cmdName) {
        if(table==null) table = new Hashtable();
        MathMLCommandHandler handler = (MathMLCommandHandler)table.get(cmdName);
        if(handler==null) {
            handler = makeInstance(cmdName);
            if(handler==null) {
                return null;
            }
        }
        return handler;
    }

    public static MathMLCommandHandler getHandler(CommandContent com) {
        if(table==null) table = new Hashtable();
        String key = com.getContent();  // CommandContent通してcommand名
        MathMLCommandHandler handler = (MathMLCommandHandler)table.get(key);
        if(handler==null) {
            handler = makeInstance(key);
            if(handler==null) return null;
        }
        // The table entry is shared by every use of the command, so each CommandContent gets its
        // own copy through getCopy.
        return handler.getCopy(com);
    }

    static MathMLCommandHandler makeInstance(String cmdName) {
        // Loading parses the whole bundle into table, so after it this is only a second lookup;
        // names absent from the bundle stay null.
        if(resources==null && !loadFailed) loadResources();
        MathMLCommandHandler handler = null;
        try {
            handler = (MathMLCommandHandler)table.get(cmdName);
        } catch(java.util.MissingResourceException e) {
            System.err.println("Error! no command definition : "+cmdName);
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return handler;
    }

    static void parseResource() {
        Enumeration keys = resources.getKeys();
        String key, line;
        while(keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            try {
                line = resources.getString(key);
                parseCommand(key, line);
            } catch(MissingResourceException e) {
                throw new InternalError("TeX2MathML bug. (failed in parsing tex2mathml handler properties.)");
            }
        }
    }

    static void parseCommand(String cmdName, String property) {
        // An empty value registers nothing, so getHandler returns null for that command.
        if(property==null || property.length()==0) { return; }
        MathMLCommandTable_LineParser lineP = new MathMLCommandTable_LineParser(cmdName, property);
        if(lineP==null) {
            throw new InternalError("Can not build CommandHandler. [" + cmdName + "] from [" + property + "]");
        }
        /* debug informations */  //printed while loading resources.
        if (debug) {
            System.out.println("--------------------");
            System.out.println("CMD:"+cmdName);
            System.out.println(lineP.getHandler());
        }

        // '|'で区切られた複数のコマンド名に同じHandlerを登録する
        if(cmdName.indexOf('|')==-1) {
            addTable(cmdName, lineP.getHandler());
        } else {
            // Splitting on '|' registers the one handler object under each name, e.g. "a|b" under
            // both "a" and "b".
            String[] keys = StringUtil.split(cmdName, "|");
            for(int i=0; i<keys.length; i++) {
                addTable(keys[i], lineP.getHandler());
            }
        }
    }
    static void addTable(String cmdName, Object handler) {
        if(table==null) table = new Hashtable();
        // Null handlers, such as one from a native class that failed to load, are skipped, so that
        // name stays unmapped.
        if(handler!=null) table.put(cmdName, handler);
    }

    private static boolean loadFailed = false;

    protected static ResourceBundle resources=null;
    static void loadResources() {
        try {
            resources = ResourceBundle.getBundle("jp.gr.java_conf.ccs2.tool.tex2sdoc.math." + "MathMLCommandHandler");
            parseResource();
        } catch (java.util.MissingResourceException e) {
            System.err.println("[MathMLCommandHandler.properties] not found");
            loadFailed = true;
        }
    }
    
    /**
     * Loads and parses the bundle with debug on, printing each command name and the handler built
     * for it.
     */
    public static void main(String[] argv) {
        debug = true;
        loadResources();
    }
}
