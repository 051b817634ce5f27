/*
 * Serialises any object with the shared mapper and wraps failures in a JsonFormaterException that
 * includes the value's toString.
 */
package com.dormevio.zhiyue.android.utils.json;

import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;

public class JsonWriter {

	public static String writeValue(Object value) throws JsonFormaterException {
		try {
			return JsonObjectMapper.getObjectMapper().writeValueAsString(value);
		} catch (Exception e) {
			throw new JsonFormaterException("cannot write " + value, e);
		}
	}
}
