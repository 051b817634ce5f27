/*
 * Keeps delivery JSON in one file per item id under the configured root directory. After each
 * write it caps the number of files there by deleting the least recently modified ones beyond the
 * limit.
 */
package com.dormevio.zhiyue.android.api.io.disk;

import com.dormevio.zhiyue.android.api.io.disk.config.StorageConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class DeliveryStorage {

	private final StorageConfig config;

	public DeliveryStorage(StorageConfig config) {
		this.config = config;
	}

	public void storageDelivery(String content, String itemId) throws IOException {
		// The item id is used directly as the file name, and an existing file with that name is
		// overwritten.
		Files.write(new File(config.getRootDir(), itemId).toPath(), content.getBytes(StandardCharsets.UTF_8));
		File[] files = config.getRootDir().listFiles();
		// Pruning counts every entry in the root; listFiles returns null when the directory cannot
		// be read, and then nothing is deleted.
		if (files != null && files.length > config.getMaxItems()) {
			Arrays.sort(files, Comparator.comparingLong(File::lastModified));
			// Deletes the oldest files beyond the limit: with 12 files and a limit of 10, the two
			// earliest modified are removed.
			for (int i = 0; i < files.length - config.getMaxItems(); i++) {
				files[i].delete();
			}
		}
	}

	public String readDelivery(String itemId) throws IOException {
		File file = new File(config.getRootDir(), itemId);
		// Returns null instead of throwing when the file does not exist.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}
}
