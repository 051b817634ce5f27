/*
 * Wraps a Context to provide app directories, display metrics and network state.
 */
package com.dormevio.zhiyue.android.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.File;

public class SystemManagers {

	final Context context;

	public SystemManagers(Context context) {
		this.context = context;
	}

	public File getAppCacheDir() {
		return context.getCacheDir();
	}

	public File getAppImageDir() {
		// Creates files/images on first use, so callers can write into it straight away.
		File dir = new File(context.getFilesDir(), "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager and a missing active network both count as unavailable.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
