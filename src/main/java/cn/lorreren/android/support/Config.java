/*
 * Process-wide static switches read by the HTTP and crash code; server is taken from the
 * lorreren.server system property at class load.
 */
package cn.lorreren.android.support;

public final class Config {
	/**
	 * 是否线上服务器switcher
	 */
	public static boolean useProduction = false;

	public static int retryCount = 0;

	public static boolean enabled = true;

	/** 采集服务器地址（如 http://127.0.0.1:8080），设置后替换代码中的服务器，取自系统属性 lorreren.server */
	public static String server = System.getProperty("lorreren.server");

}
