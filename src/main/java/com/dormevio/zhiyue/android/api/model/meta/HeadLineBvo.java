/*
 * Headline data with item id, image id, title, image info and the full VoArticleDetail. It has no
 * setters and no constructor arguments, so its fields are set only from inside its package or by
 * reflection.
 */
package com.dormevio.zhiyue.android.api.model.meta;

public class HeadLineBvo {
    String itemId;
    String imageId;
    String title;
    ImageInfo imageInfo;
    VoArticleDetail article;

    public String getItemId() {
        return itemId;
    }

    public String getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public VoArticleDetail getArticle() {
        return article;
    }
}
