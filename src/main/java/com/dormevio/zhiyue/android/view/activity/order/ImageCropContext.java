/*
 * Mutable holder for crop progress between calls: the current index, an int array written per
 * index, the image being cropped and the name of the cropped file.
 */
package com.dormevio.zhiyue.android.view.activity.order;

import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;

public class ImageCropContext {
	int index;
	int[] canceledList;
	ImageDraftImpl curImage;
	String cropedFileName;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int[] getCanceledList() {
		return canceledList;
	}

	public void setCanceledList(int[] canceledList) {
		this.canceledList = canceledList;
	}

	/**
	 * The array must be set through setCanceledList(int[]) first, or this throws; idx must also be
	 * below its length.
	 */
	public void setCanceledList(int idx, int canceled) {
		canceledList[idx] = canceled;
	}

	public ImageDraftImpl getCurImage() {
		return curImage;
	}

	public void setCurImage(ImageDraftImpl curImage) {
		this.curImage = curImage;
	}

	public String getCropedFileName() {
		return cropedFileName;
	}

	public void setCropedFileName(String cropedFileName) {
		this.cropedFileName = cropedFileName;
	}
}
