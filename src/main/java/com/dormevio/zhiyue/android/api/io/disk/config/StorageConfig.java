/*
 * Supplies the directory and the file cap that DeliveryStorage writes to and prunes by.
 */
package com.dormevio.zhiyue.android.api.io.disk.config;

import java.io.File;

public interface StorageConfig {

	File getRootDir();

	int getMaxItems();
}
