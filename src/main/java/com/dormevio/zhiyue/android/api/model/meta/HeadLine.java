/*
 * Mutable headline with item id, image id, title, image size info and a CardMetaAtom. Every field
 * has a setter and there is no constructor taking values, so an instance is filled in after it is
 * created.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;

/**
 * 头条: 由 HeadLineBvo 生成
 */
public class HeadLine {
    String itemId;
    String imageId;
    String title;
    ImageInfo imageInfo;
    /**
     * atom is the one field HeadLineBvo does not have; HeadLineBvo carries a VoArticleDetail in
     * its place.
     */
    CardMetaAtom atom;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public CardMetaAtom getAtom() {
        return atom;
    }

    public void setAtom(CardMetaAtom atom) {
        this.atom = atom;
    }
}
