/*
 * Base page type whose package-private items and next fields subclasses such as OrderProductMetas
 * edit directly.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表, items 为本页内容, next 为下一页的偏移
 */
public class PagedMetas<T> {
    /**
     * Starts as an empty list, so a fresh page has size 0; size() also returns 0 if items is later
     * set to null.
     */
    List<T> items = new ArrayList<T>();
    String next;

    public List<T> getItems() {
        return items;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }
}
