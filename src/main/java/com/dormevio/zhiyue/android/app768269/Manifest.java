/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package com.dormevio.zhiyue.android.app768269;

/**
 * Permission declarations.
 */
public final class Manifest {
	public static final class permission {
		public static final String app768269 = "getui.permission.GetuiService.com.cutt.zhiyue.android.app768269";
	}
}
