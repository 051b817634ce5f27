/*
 * Wraps one ClipMeta in a final field and holds no other state.
 */
package com.dormevio.zhiyue.android.model.meta.clip;

public class Clip {
    final ClipMeta meta;

    public Clip(ClipMeta meta) {
        this.meta = meta;
    }

    public ClipMeta getMeta() {
        return meta;
    }
}
