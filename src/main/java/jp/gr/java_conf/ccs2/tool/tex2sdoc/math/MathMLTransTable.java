package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
  * 指定された文字列を
  * MathML entityまたは直接文字へと変換するクラス.
  */
public class MathMLTransTable {

    /**
     * The Greek bundle holds bare names, wrapped here as "&name;". With entityFlag set, the
     * entity is returned; otherwise it is mapped through the Entity bundle.
     */
    public static String transGreek(String key, boolean entityFlag) {
        String entity = getResourceString(key, GREEK)==null ? null : "&" + getResourceString(key, GREEK) + ";";
        if(entityFlag) return entity;
        else return transEntity(entity);
    }

    public static String transCharacter(String key, boolean entityFlag) {
        String entity = getResourceString(key, CHARACTER);
        if(entityFlag) return entity;
        else return transEntity(entity);
    }

    public static String transFunction(String key, boolean entityFlag) {
        String entity = getResourceString(key, FUNCTION);
        if(entityFlag) return entity;
        else return transEntity(entity);
    }

    /**
     * Looks up the text between the first '&' and the first ';', e.g. "&alpha;" looks up "alpha".
     * Text lacking either char is returned unchanged.
     */
    public static String transEntity(String entity) {
        if(entity==null) return null;
        int f = entity.indexOf("&");
        int e = entity.indexOf(";");
        if(f==-1 || e==-1) return entity;
        return getResourceString( entity.substring(f+1, e), ENTITY );
    }


    /**
     * The type constants index this array and both parallel arrays below.
     */
    private static String[] names = { "Greek", "Character", "Function", "Entity" };
    private static int GREEK = 0;
    private static int CHARACTER = 1;
    private static int FUNCTION = 2;
    private static int ENTITY = 3;
    private static ResourceBundle[] resources = new ResourceBundle[names.length];
    private static boolean[] loadFails = new boolean[names.length];

    /**
     * Bundle names are "MathML" plus names[type]; a failure is recorded so it is not retried.
     */
    private static void loadResources(int type) {
        try {
            resources[type] = ResourceBundle.getBundle("jp.gr.java_conf.ccs2.tool.tex2sdoc.math." + "MathML" + names[type]);
        } catch (java.util.MissingResourceException e) {
            System.err.println("[MathML" + names[type] + ".properties] not found");
            loadFails[type] = true;
        }
    }

    /**
     * Returns null for a missing key. After a failed load, the null bundle's exception is caught
     * the same way.
     */
    private static String getResourceString(String key, int type) {
        if(resources[type]==null && !loadFails[type]) loadResources(type);
        try {
            return resources[type].getString(key);
        } catch(RuntimeException e) {
            return null;
        }
    }
}
