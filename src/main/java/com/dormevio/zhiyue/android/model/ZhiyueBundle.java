/*
 * Process-wide singleton that maps increasing long ids to objects.
 */
package com.dormevio.zhiyue.android.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 在界面之间传递不便放进 Intent 的对象: put 返回编号, peek 按编号取回
 */
public class ZhiyueBundle {

	static final ZhiyueBundle instance = new ZhiyueBundle();

	final AtomicLong seq = new AtomicLong();
	final Map<Long, Object> data = new ConcurrentHashMap<Long, Object>();

	public static ZhiyueBundle getInstance() {
		return instance;
	}

	public long put(Object object) {
		// Ids come from an atomic counter starting at 1, so concurrent puts never get the same id
		// and 0 is never issued.
		long id = seq.incrementAndGet();
		data.put(id, object);
		return id;
	}

	/**
	 * peek does not remove the entry, so every object that was put stays referenced by the map.
	 */
	public Object peek(long id) {
		return data.get(id);
	}
}
