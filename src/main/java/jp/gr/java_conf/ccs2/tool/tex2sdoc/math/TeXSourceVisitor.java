/*
 * Callback set driven by TeXSourceVisitorCenter: leaf tokens arrive as strings, while groups,
 * scripts, commands and their arguments come as matched begin and end calls.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

/**
  * {@link TeXSourceVisitorCenter}がTeX-Objectツリーをたどりながら呼び出すVisitor.
  */
public interface TeXSourceVisitor {
    /** 構築の準備をします. */
    public void init();

    /**
     * Each gets the Content string of an identifier, number or operator term.
     */
    public void identifier(String str) throws ParseException;
    public void number(String str) throws ParseException;
    public void operator(String str) throws ParseException;

    /** 環境 \begin{..}..\end{..}. */
    public void environment(EnvironmentContent extag) throws ParseException;

    public void commandBegin(CommandContent cmtag) throws ParseException;
    /** 直前のcommandBeginのコマンドにオプション[..]がある. */
    public void commandOption() throws ParseException;
    /**
     * Called once per command argument, between commandBegin and commandEnd.
     */
    public void argBegin();
    public void argEnd();
    public void commandEnd();

    /** { */
    public void expressionBegin();
    /** 下付きの始まり. */
    public void expressionSubBegin();
    /** 上付きの始まり. */
    public void expressionSupBegin();
    /** 下付きと上付きの始まり. */
    public void expressionSubsupBegin();
    /** } と、上付き・下付きの終わり. */
    public void expressionEnd();
}
