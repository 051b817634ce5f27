/*
 * Interface whose only member is the nested DataType enum with two constants.
 */
package com.dormevio.zhiyue.android.view.activity.main;

public interface IReLoadableMainActivity {
	enum DataType {
		CUTT_USER_DATA_LIKE, CUTT_USER_DATA_POST
	}
}
