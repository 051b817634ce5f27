/*
 * Parses JSON text into a single object or a list through the shared mapper, wrapping any failure
 * in a DataParserException that names the target type.
 */
package com.dormevio.zhiyue.android.utils.json;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;

import java.util.List;

public class JsonParser {

	public static <T> T getValueEx(String json, Class<T> type) throws DataParserException {
		try {
			return JsonObjectMapper.getObjectMapper().readValue(json, type);
		} catch (Exception e) {
			throw new DataParserException("bad json for " + type.getSimpleName(), e);
		}
	}

	public static <T> List<T> getArrayEx(String json, Class<T> type) throws DataParserException {
		try {
			// The collection type carries the element class at runtime, so items come back as T
			// rather than as generic maps.
			return JsonObjectMapper.getObjectMapper().readValue(json,
					JsonObjectMapper.getObjectMapper().getTypeFactory().constructCollectionType(List.class, type));
		} catch (Exception e) {
			throw new DataParserException("bad json for list of " + type.getSimpleName(), e);
		}
	}
}
