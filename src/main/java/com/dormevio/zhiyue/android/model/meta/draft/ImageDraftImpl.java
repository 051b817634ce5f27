/*
 * Draft image reference made of a path and a local flag. setPath can change the path, but local
 * has no setter and is fixed when the object is created.
 */
package com.dormevio.zhiyue.android.model.meta.draft;

import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;

/**
 * 草稿中的图片: local 为 true 时 path 是本地文件, 否则 path 是服务端图片 id
 */
public class ImageDraftImpl {
    String path;
    boolean local;

    /**
     * Leaves path null and local false, so the draft counts as a server image.
     */
    public ImageDraftImpl() {
    }

    public ImageDraftImpl(String path, boolean local) {
        this.path = path;
        this.local = local;
    }

    /**
     * Builds a server-side draft from ImageInfo: path becomes the image id and local is false.
     */
    public ImageDraftImpl(ImageInfo imageInfo) {
        this(imageInfo.getImageId(), false);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isLocal() {
        return local;
    }
}
