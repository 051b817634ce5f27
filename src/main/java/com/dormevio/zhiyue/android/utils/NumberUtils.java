/*
 * True only if every bit of flag is set: value 5 with flag 4 gives true, and with flag 6 gives
 * false.
 */
package com.dormevio.zhiyue.android.utils;

public class NumberUtils {
	public static boolean getHaveFlag(int value, int flag) {
		return (value & flag) == flag;
	}
}
