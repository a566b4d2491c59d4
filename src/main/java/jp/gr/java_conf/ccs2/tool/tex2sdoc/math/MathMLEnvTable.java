/*
 * Creates a MathML environment handler for an EnvironmentContent by looking up its name in the
 * MathMLEnvironment bundle, which maps names to handler class names. The bundle is loaded on first
 * use, and each class's one-String constructor is cached per name. Later calls therefore skip the
 * reflective lookup, but every call still builds a fresh handler from the content. Any failure is
 * printed and yields null.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
  * MathMLのタグに対応する
  * {@link MathMLEnvHandler}を保持するクラス
  */
public class MathMLEnvTable {

    /**
     * MathMLEnvHanlderのクラスに関する情報を格納するテーブル.
     */
    static Hashtable table; 


    public static MathMLEnvHandler getHandler(EnvironmentContent com) {
        if(resources==null && !loadFailed) loadResources();
        try {
            if(table==null) table = new Hashtable();

            String key = com.getName();
            Constructor constructor = (Constructor)table.get(key);
            if(constructor==null) {
                // ResourceBundle.getString throws MissingResourceException for an unknown name
                // rather than returning null, so that catch reports a missing environment.
                String className = resources.getString(key);
                if(className==null) {
                    System.err.println("no environment :"+key);
                    return null;
                }
                constructor = Class.forName(className).getConstructor(String.class); // String引数のコンストラクタ
                table.put(key, constructor);
            }
            return (MathMLEnvHandler)constructor.newInstance(com.getContent());
        } catch(NoSuchMethodException e) {
            System.err.println("Error! no constructor of the handle-class :" + com.getName());
        } catch(SecurityException e) {
            System.err.println("Security Exception !");
            e.printStackTrace();
        } catch(MissingResourceException e) {
            System.err.println("Error! no environment : " + com.getName());
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set after a failed load so the bundle is not looked up again.
     */
    private static boolean loadFailed = false;

    protected static ResourceBundle resources=null;
    static void loadResources() {
        try {
            resources = ResourceBundle.getBundle("jp.gr.java_conf.ccs2.tool.tex2sdoc.math." + "MathMLEnvironment");
        } catch (java.util.MissingResourceException e) {
            System.err.println("[MathMLEnvironment.properties] not found");
            loadFailed = true;
        }
    }
}
