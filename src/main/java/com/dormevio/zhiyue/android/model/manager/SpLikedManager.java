/*
 * Stores favorites as one JSON array string in UserSettings. Each updateItem reads and parses that
 * string, inserts or replaces the item by item id, and writes the whole list back.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.model.meta.sp.SpItem;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏的便民电话, 保存在 UserSettings 中
 */
public class SpLikedManager {

	final UserSettings userSettings;

	public SpLikedManager(UserSettings userSettings) {
		this.userSettings = userSettings;
	}

	public synchronized void updateItem(SpItem item) throws DataParserException, JsonFormaterException {
		String saved = userSettings.getSpLiked();
		// A blank saved value starts an empty list. The parsed result is copied into an ArrayList
		// so set and add work whatever list type the parser returns.
		List<SpItem> items = StringUtils.isBlank(saved) ? new ArrayList<SpItem>()
				: new ArrayList<SpItem>(JsonParser.getArrayEx(saved, SpItem.class));
		int i = 0;
		// Linear search for the first entry with the same item id. For example, with saved [A, B],
		// updating B' stops at index 1 and replaces B in place; updating C runs to index 2 and
		// appends C.
		while (i < items.size() && !StringUtils.equals(items.get(i).getItemId(), item.getItemId())) {
			i++;
		}
		if (i < items.size()) {
			items.set(i, item);
		} else {
			items.add(item);
		}
		// The whole list is written back each time. If writeValue throws JsonFormaterException,
		// setSpLiked is never called and the old value stays.
		userSettings.setSpLiked(JsonWriter.writeValue(items));
	}
}
