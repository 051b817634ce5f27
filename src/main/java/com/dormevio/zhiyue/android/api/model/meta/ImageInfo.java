/*
 * Serializable image id with a width and a height. The no-argument constructor leaves the id null
 * and both sizes 0. ImageDraftImpl keeps only the id from an ImageInfo.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    String imageId;
    int width;
    int height;

    public ImageInfo() {
    }

    public ImageInfo(String imageId, int width, int height) {
        this.imageId = imageId;
        this.width = width;
        this.height = height;
    }

    public String getImageId() {
        return imageId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
