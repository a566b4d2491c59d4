package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

/**
  * {@link TagUtil}がタグを組み立てるときに参照する出力状態.
  */
public interface OutputState {
    /** 実体参照モードか. */
    public boolean isEntity();
    /** 改行・インデントしないか. */
    public boolean isOneline();
    /** 名前空間の接頭辞. なければnull. */
    public String getNameSpace();
    /** ルート要素に書くURI. */
    public String getXMLURI();
    /** 現在のインデント. */
    public int getCurrentTab();
    /** 開始インデント. */
    public int getStartTab();
}
