/*
 * Clip metadata with item id and name, plus the SubType enum, whose only value is NO_SUB, and a
 * nested Tag of id and name. Only Tag implements Serializable.
 */
package com.dormevio.zhiyue.android.model.meta.clip;

import java.io.Serializable;

/**
 * 剪辑(栏目)
 */
public class ClipMeta {
    public enum SubType {
        NO_SUB
    }

    String itemId;
    String name;

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public static class Tag implements Serializable {
        String id;
        String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
