/*
 * Holds only the ContribType enum, whose single value is CONTRIB_BY_USER.
 */
package com.dormevio.zhiyue.android.api.provider;

public class ContribProvider {

	public enum ContribType {
		CONTRIB_BY_USER
	}
}
