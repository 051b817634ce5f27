/*
 * Synchronized LinkedHashMap keyed by item id. Updating an existing id replaces the value but
 * keeps the entry's original position in iteration order.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.model.meta.sp.SpItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个分类下的便民电话, 按条目 id 保存最新的一份
 */
public class SpItemsManager {

	final Map<String, SpItem> items = new LinkedHashMap<String, SpItem>();

	public synchronized void updateItem(SpItem item) {
		items.put(item.getItemId(), item);
	}
}
