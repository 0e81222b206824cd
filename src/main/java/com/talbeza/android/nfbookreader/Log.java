/*
 * Writes error and warning messages to android.util.Log under one fixed tag and discards info,
 * debug and verbose calls entirely. The format overloads build the message with String.format
 * before logging, so a bad format string throws here. t() writes at info level with a prefix, but
 * only when StaticConfig.ENABLE_AUTOTEST_LOG is set.
 */
package com.talbeza.android.nfbookreader;

/**
 * デバッグ出力用のクラス。
 * 実際の出力はandroid.util.Logクラスを経て行われる。
 * Log.e()・Log.w()以外のレベルのメソッドは何もしない。
 * Log.t()はオートテスト用ログが有効な場合のみ出力する。
 */
public final class Log {

	public static void e(String msg){
		android.util.Log.e("Publis",msg);
	}
	public static void e(String msg, Throwable t) {
		android.util.Log.e("Publis", msg, t);
	}
	public static void e(String format, Object... args) {
		e(String.format(format, args));
	}
	
	public static void w(String msg) {
		android.util.Log.w("Publis", msg);
	}
	public static void w(String msg, Throwable t) {
		android.util.Log.w("Publis", msg, t);
	}
	public static void w(String format, Object... args) {
		w(String.format(format, args));
	}
	
	public static void i(String msg){
	}
	public static void i(String msg, Throwable t) {
	}
	/**
	 * The discarded format variants never call String.format, so their arguments cost no
	 * formatting work.
	 */
	public static void i(String format, Object... args) {
	}
	
	public static void d(String msg){
	}
	public static void d(String msg, Throwable t) {
	}
	public static void d(String format, Object... args) {
	}
	
	public static void v(String msg) {
	}
	public static void v(String msg, Throwable t) {
	}
	public static void v(String format, Object... args) {
	}
	
	/**
	 * オートテスト用ログ
	 */
	public static void t(String msg) {
		if(!StaticConfig.ENABLE_AUTOTEST_LOG) return;
		android.util.Log.i("Publis", "AUTOTEST MESSAGE: " + msg);
	}
	
	public static void t(String msg, Throwable t) {
		if (!StaticConfig.ENABLE_AUTOTEST_LOG) return;
		android.util.Log.i("Publis", "AUTOTEST MESSAGE: " + msg, t);
	}
}
