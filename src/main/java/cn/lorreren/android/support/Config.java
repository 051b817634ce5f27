package cn.lorreren.android.support;

public final class Config {
	/**
	 * 是否线上服务器switcher
	 */
	public static boolean useProduction = false;

	public static int retryCount = 0;

	public static boolean enabled = true;

}
