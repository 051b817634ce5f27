/*
 * Reads and caches delivery data for one order item at a time. Each call to getOrderDelivery
 * builds a one-off template whose hooks fetch JSON from the service, parse it into
 * OrderDeliveryMeta, and write or read that same JSON in a disk store keyed by itemId. The
 * caller's ExcuteType is passed to the template's execute. updateDeliveryMete writes a locally
 * changed meta back to that store as JSON, so later store reads return the edited copy.
 */
package com.dormevio.zhiyue.android.api.provider;

import com.dormevio.zhiyue.android.api.io.disk.DeliveryStorage;
import com.dormevio.zhiyue.android.api.io.disk.config.StorageConfig;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueService;
import com.dormevio.zhiyue.android.model.meta.order.OrderDeliveryMeta;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;

public class DeliveryProvider {

	private ZhiyueService zhiyueService;

	private SystemManagers systemManagers;

	private DeliveryStorage deliveryStorage;

	public DeliveryProvider(final SystemManagers systemManagers, ZhiyueService zhiyueService) {
		this.systemManagers = systemManagers;
		this.zhiyueService = zhiyueService;

		// The store sits in a "delivery" folder under the app cache dir and is configured for at
		// most 30 items.
		deliveryStorage = new DeliveryStorage(new StorageConfig() {

			@Override
			public File getRootDir() {
				// The folder is checked on every call, so it is recreated if the cache is wiped
				// while the app runs; the result of mkdirs is ignored.
				File rootDir = new File(systemManagers.getAppCacheDir(), "delivery");
				if (!rootDir.exists()) {
					rootDir.mkdirs();
				}
				return rootDir;
			}

			@Override
			public int getMaxItems() {
				return 30;
			}
		});
	}

	public OrderDeliveryMeta getOrderDelivery(ContentProviderTemplateMethod.ExcuteType type, final String itemId)
			throws HttpException, DataParserException, NetworkUnusableException, IOException {
		ContentProviderTemplateMethod<OrderDeliveryMeta> template = new ContentProviderTemplateMethod<OrderDeliveryMeta>(
				systemManagers) {

			@Override
			protected String getContentFromInternet() throws HttpException {
				return zhiyueService.getOrderDeliveryJson(itemId);
			}

			@Override
			protected OrderDeliveryMeta parseContent(String content) throws DataParserException {
				return zhiyueService.getMetaParser().toOrderDeliveryMeta(content);
			}

			@Override
			protected void storeContent(String content) throws IOException {
				deliveryStorage.storageDelivery(content, itemId);
			}

			@Override
			protected String readContentFromStore() throws IOException {
				return deliveryStorage.readDelivery(itemId);
			}

			@Override
			protected String getFileType() {
				return "delivery";
			}
		};
		return template.execute(type);
	}

	/**
	 * Any failure, including serialization, is printed and swallowed, so callers get no signal
	 * when the cached copy was not updated.
	 */
	public void updateDeliveryMete(OrderDeliveryMeta orderDeliveryMeta, final String itemId) {
		try {
			String json = JsonWriter.writeValue(orderDeliveryMeta);
			deliveryStorage.storageDelivery(json, itemId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
