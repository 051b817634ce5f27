/*
 * Adds draft images from the camera or the gallery: the add button starts the request, the host
 * must pass results to onActivityResult, and each returned image is copied into the app image
 * directory and handed to addImage. takenUri is the only state kept between starting the camera
 * and getting its result, so it must survive the screen being recreated.
 */
package com.dormevio.zhiyue.android.service.draft;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.dormevio.zhiyue.android.model.meta.draft.ImageDraftImpl;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.Notice;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.view.activity.ImageUploadControllerBase;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * 草稿的图片: 点添加按钮拍照或从相册选取, 选中的图片复制到应用的图片目录
 */
public class DraftImageController extends ImageUploadControllerBase {

	final SystemManagers systemManagers;
	/**
	 * Request codes; onActivityResult tells camera results and gallery results apart by them.
	 */
	final int takeFlag;
	final int peekFlag;
	final boolean takeOnly;
	Uri takenUri;

	public DraftImageController(Activity activity, SystemManagers systemManagers,
			ZhiyueScopedImageFetcher imageFetcher, LinearLayout holder, View addButton, int takeFlag, int peekFlag,
			boolean takeOnly, int maxImageCount, ImageChangeCallback callback) {
		super(activity, imageFetcher, holder, addButton, maxImageCount, callback);
		this.systemManagers = systemManagers;
		this.takeFlag = takeFlag;
		this.peekFlag = peekFlag;
		this.takeOnly = takeOnly;
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose();
			}
		});
	}

	private void choose() {
		if (takeOnly) {
			take();
			return;
		}
		// Item 0 starts the camera; any other index opens the gallery.
		new AlertDialog.Builder(activity).setItems(new String[] { "拍照", "从相册选择" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							take();
						} else {
							peek();
						}
					}
				}).show();
	}

	private void take() {
		// Inserts an empty MediaStore row and passes its Uri as EXTRA_OUTPUT, so the camera writes
		// the photo there and the result is read from takenUri rather than from the returned
		// Intent.
		takenUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new ContentValues());
		activity.startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, takenUri), takeFlag);
	}

	private void peek() {
		// With EXTRA_ALLOW_MULTIPLE a picker may return several images as ClipData.
		activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
				.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), peekFlag);
	}

	/** the row the camera writes to, which the screen keeps when it is made again meanwhile */
	public Uri getTakenUri() {
		return takenUri;
	}

	public void setTakenUri(Uri takenUri) {
		this.takenUri = takenUri;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == takeFlag && takenUri != null) {
				// no photo was taken: the empty row made for it goes
				activity.getContentResolver().delete(takenUri, null, null);
			}
			return;
		}
		if (requestCode == takeFlag && takenUri != null) {
			addLocal(takenUri);
		} else if (requestCode == peekFlag && data != null) {
			ClipData clip = data.getClipData();
			// ClipData is read first, because a single pick may arrive only through getData.
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++) {
					addLocal(clip.getItemAt(i).getUri());
				}
			} else if (data.getData() != null) {
				addLocal(data.getData());
			}
		}
	}

	private void addLocal(Uri uri) {
		// The name is built from the time in milliseconds and images.size(); Files.copy without
		// options fails if the file already exists, and any failure shows the notice instead of
		// adding an image.
		File file = new File(systemManagers.getAppImageDir(), "draft-" + System.currentTimeMillis() + "-"
				+ images.size() + ".jpg");
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			Files.copy(in, file.toPath());
			// The image is added only after a full copy, so a failed read adds nothing.
			addImage(new ImageDraftImpl(file.getAbsolutePath(), true));
		} catch (Exception e) {
			Notice.notice(activity, "读取图片失败");
		}
	}
}
