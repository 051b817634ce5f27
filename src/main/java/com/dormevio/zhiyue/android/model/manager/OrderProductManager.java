/*
 * Wraps product calls to ZhiyueApi and keeps two in-memory caches. One holds product list pages
 * per shop id in data, guarded by rwLocker; the other holds commitment info maps in assrueData,
 * guarded by rwAssrueLocker. Reads go through getItems or getAssrueItems under the read lock, and
 * loaders fill a cache only with non-empty results. Mutating calls hit the API first and, only
 * when the returned code is 0, either patch the affected shop's cached list in place or drop it
 * with clear(shopId) so the next loadNew fetches it again. Shops with no cached list are left
 * alone.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.ActionMessage;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.order.OrderProductMetas;
import com.dormevio.zhiyue.android.model.meta.order.ProductListClipsMeta;
import com.dormevio.zhiyue.android.model.meta.order.ShareInfoMeta;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpException;

public class OrderProductManager {
	ReentrantReadWriteLock rwLocker = new ReentrantReadWriteLock();
	ReentrantReadWriteLock rwAssrueLocker = new ReentrantReadWriteLock();
	/**
	 * Keyed by shop id; each value is the accumulated pages built by loadNew and loadMore.
	 */
	final Map<String, OrderProductMetas> data = new TreeMap<String, OrderProductMetas>();
	/**
	 * Keyed by commitment string; only non-empty maps are stored.
	 */
	final Map<String, Map<String, String>> assrueData = new HashMap<String, Map<String, String>>();

	ZhiyueApi api;

	public OrderProductManager(ZhiyueApi api) {
		this.api = api;
	}

	public OrderProductMeta createProduct(String productId, String itemId, String imageId, String name, String desc,
			String price, String regularPrice, int stock, int type, String groupPrice, int groupMaxAmount,
			int groupMinAmount, int groupLimit, String groupStart, String groupClose, String groupNotice,
			int deliveryTime, String deliveryArea, int overrideShop) throws HttpException, DataParserException {
		OrderProductMeta product = api.createOrderProduct(productId, itemId, imageId, name, desc, price, regularPrice,
				stock, type, groupPrice, groupMaxAmount, groupMinAmount, groupLimit, groupStart, groupClose,
				groupNotice, deliveryTime, deliveryArea, overrideShop);
		// A blank productId means the call created a new product, which is added to the cached
		// list; otherwise the cached entry is updated. The list reference is taken under the read
		// lock and changed under the write lock.
		if (product != null && product.getCode() == 0) {
			OrderProductMetas localProducts = getItems(itemId);
			if (localProducts != null)
				try {
					rwLocker.writeLock().lock();
					if (StringUtils.isBlank(productId)) {
						localProducts.addNewItem(product);
					} else {
						localProducts.updateItem(product);
					}
				} finally {
					rwLocker.writeLock().unlock();
				}
		}
		return product;
	}

	public ActionMessage productRemove(String productId, String shopId) throws HttpException, DataParserException {
		ActionMessage actionMessage = api.productRemove(productId);
		if (actionMessage != null && actionMessage.getCode() == 0) {
			OrderProductMetas localProducts = getItems(shopId);
			if (localProducts != null)
				try {
					rwLocker.writeLock().lock();
					localProducts.removeItem(productId);
				} finally {
					rwLocker.writeLock().unlock();
				}
		}
		return actionMessage;
	}

	/**
	 * deletedInfo maps each product id to its shop id and drives only the cache cleanup; list is
	 * what the API receives.
	 */
	public ActionMessage productBatchRemove(Map<String, String> deletedInfo, String list) throws HttpException,
			DataParserException {
		ActionMessage actionMessage = api.productBatchRemove(list);
		if (actionMessage != null && actionMessage.getCode() == 0) {
			for (Map.Entry<String, String> entry : deletedInfo.entrySet()) {
				String productId = entry.getKey();
				String shopId = entry.getValue();
				OrderProductMetas localProducts = getItems(shopId);
				if (localProducts != null)
					try {
						rwLocker.writeLock().lock();
						localProducts.removeItem(productId);
					} finally {
						rwLocker.writeLock().unlock();
					}
			}
		}
		return actionMessage;
	}

	public ActionMessage productBatchPin(Map<String, String> productShops, String list, boolean pin)
			throws HttpException, DataParserException {
		ActionMessage actionMessage = api.productBatchPin(list, pin);
		if (actionMessage != null && actionMessage.getCode() == 0) {
			for (Map.Entry<String, String> entry : productShops.entrySet()) {
				String productId = entry.getKey();
				String shopId = entry.getValue();
				// Pinning patches the cached list, but unpinning has no local counterpart here, so
				// each affected shop's list is evicted instead.
				if (pin) {
					OrderProductMetas localProducts = getItems(shopId);
					if (localProducts != null)
						try {
							rwLocker.writeLock().lock();
							localProducts.pinItem(productId);
						} finally {
							rwLocker.writeLock().unlock();
						}
				} else {
					// 不是置顶操作
					clear(shopId);
				}
			}
		}
		return actionMessage;
	}

	/**
	 * 置顶/取消置顶商品
	 *
	 * @param itemId
	 *            店铺的id
	 * @param productId
	 *            商品的id
	 * @param pin
	 *            true为置顶功能，false为取消置顶功能
	 */
	public ActionMessage productPin(String itemId, String productId, boolean pin) throws HttpException,
			DataParserException {

		// Applies the same cache rule as productBatchPin to a single product in shop itemId.
		ActionMessage actionMessage = api.productPin(productId, pin);
		if (actionMessage != null && actionMessage.getCode() == 0) {

			if (pin) {
				OrderProductMetas localProducts = getItems(itemId);
				if (localProducts != null)
					try {
						rwLocker.writeLock().lock();
						localProducts.pinItem(productId);
					} finally {
						rwLocker.writeLock().unlock();
					}
			} else {
				// 不是置顶操作
				clear(itemId);
			}
		}
		return actionMessage;
	}

	public ActionMessage productBatchOnline(Map<String, String> productShops, String list, boolean off)
			throws HttpException, DataParserException {
		ActionMessage actionMessage = api.productBatchOnline(list, off);
		if (actionMessage != null && actionMessage.getCode() == 0) {
			for (Map.Entry<String, String> entry : productShops.entrySet()) {
				String productId = entry.getKey();
				String shopId = entry.getValue();
				// Mirrors productBatchPin: off=true marks items off in the cache, while off=false
				// evicts each shop's list so it is reloaded.
				if (off) {
					OrderProductMetas localProducts = getItems(shopId);
					if (localProducts != null)
						try {
							rwLocker.writeLock().lock();
							localProducts.offItem(productId);
						} finally {
							rwLocker.writeLock().unlock();
						}
				} else {
					// 不是下架操作
					clear(shopId);
				}
			}
		}
		return actionMessage;
	}

	public ProductListClipsMeta productListClips(String productId, boolean all) throws HttpException,
			DataParserException {
		return api.productListClips(productId, all);
	}

	public ActionMessage productApplyClip(String productIdList, String clipId) throws HttpException,
			DataParserException {
		return api.productApplyClip(productIdList, clipId);
	}

	public List<ClipMeta> loadProductClips() throws HttpException, DataParserException {

		return api.loadProductClips();
	}

	public OrderProductMeta productInfo(String productId) throws HttpException, DataParserException {
		return api.productInfo(productId);
	}

	/**
	 * Counts as a cache hit only for a non-empty map; a null or empty answer is returned but not
	 * stored, so the next call asks the server again.
	 */
	public Map<String, String> getCommitmentInfo(String commitment) throws HttpException, DataParserException {

		Map<String, String> items = getAssrueItems(commitment);
		if (items != null && items.size() > 0)
			return items;

		items = api.getCommitmentInfo(commitment);
		try {
			rwAssrueLocker.writeLock().lock();
			if (items != null && items.size() > 0)
				putAssrueItems(commitment, items);
		} finally {
			rwAssrueLocker.writeLock().unlock();
		}
		return items;
	}

	public ShareInfoMeta getShareInfo(String product_id) throws HttpException, DataParserException {
		return api.getShareInfo(product_id);
	}

	/**
	 * 商品缺货预约功能
	 */
	public ActionMessage productRequestNotice(String id, int action) throws HttpException, DataParserException {
		return api.productRequestNotice(id, action);
	}

	public ActionMessage productReceiveNotice(String id) throws HttpException, DataParserException {
		return api.productReceiveNotice(id);
	}

	/**
	 * Drops every shop's cached list under the write lock.
	 */
	public void clear() {
		rwLocker.writeLock().lock();
		try {
			data.clear();
		} finally {
			rwLocker.writeLock().unlock();
		}
	}

	/**
	 * A blank id is ignored, and the finally block still releases the lock on that early return.
	 */
	public void clear(String itemId) {

		rwLocker.writeLock().lock();
		try {
			if (StringUtils.isBlank(itemId))
				return;
			data.remove(itemId);
		} finally {
			rwLocker.writeLock().unlock();
		}
	}

	/**
	 * Returns the cached list whenever it holds at least one item, ignoring the other filter
	 * arguments. Otherwise it fetches from offset "0" and caches a non-empty result. A list that
	 * is cached but has become empty is fetched again.
	 */
	public OrderProductMetas loadNew(String userId, String itemId, boolean deleted, String size, String order,
			String asc, String type, String status) throws HttpException, DataParserException {
		OrderProductMetas products = getItems(itemId);
		if (products != null && products.size() > 0)
			return products;
		products = api.productList(userId, itemId, deleted, "0", size, order, asc, type, status);
		try {
			rwLocker.writeLock().lock();
			if (products != null && products.size() > 0)
				putItems(itemId, products);
		} finally {
			rwLocker.writeLock().unlock();
		}
		return products;
	}

	/**
	 * A blank id yields null without touching the map.
	 */
	public OrderProductMetas getItems(String itemId) {
		try {
			rwLocker.readLock().lock();
			if (StringUtils.isBlank(itemId))
				return null;
			return data.get(itemId);
		} finally {
			rwLocker.readLock().unlock();
		}

	}

	public Map<String, String> getAssrueItems(String commitment) {
		try {
			rwAssrueLocker.readLock().lock();
			if (StringUtils.isBlank(commitment))
				return null;
			return assrueData.get(commitment);
		} finally {
			rwAssrueLocker.readLock().unlock();
		}

	}

	/**
	 * Does no locking itself, so callers must hold the write lock of rwAssrueLocker, as
	 * getCommitmentInfo does.
	 */
	public void putAssrueItems(String commitment, Map<String, String> items) {
		if (StringUtils.isBlank(commitment))
			return;
		assrueData.put(commitment, items);
	}

	/**
	 * Like putAssrueItems, this expects the caller to hold the write lock of rwLocker, as loadNew
	 * does; blank ids are dropped.
	 */
	public void putItems(String itemId, OrderProductMetas items) {
		if (StringUtils.isBlank(itemId))
			return;
		data.put(itemId, items);
	}

	/**
	 * Returns how many products the fetched page held, not the size of the whole list. With no
	 * cached list it falls back to loadNew and returns that size. A getLongNext() of 0 or less
	 * means there is no further page, so it returns 0 without a request.
	 */
	public int loadMore(String userId, String itemId, boolean deleted, String size, String order, String asc,
			String type, String status) throws HttpException, DataParserException {
		OrderProductMetas products = getItems(itemId);
		if (products == null) {
			OrderProductMetas newProducts = loadNew(userId, itemId, deleted, size, order, asc, type, status);
			return newProducts != null ? newProducts.size() : 0;
		} else if (products.getLongNext() <= 0)
			return 0;
		OrderProductMetas orderProductMetas = api.productList(userId, itemId, deleted, products.getNext(), size,
				order, asc, type, status);
		try {
			rwLocker.writeLock().lock();
			products = getItems(itemId);
			if (products == null) // cleared while the page was fetched
				return 0;
			// A page is merged if it has items or a non-blank cursor. Example: with 20 items
			// cached and a fetched page of 0 items with cursor C, nothing is appended, next
			// becomes C, and 0 is returned.
			if (orderProductMetas != null
					&& (orderProductMetas.size() > 0 || StringUtils.isNotBlank(orderProductMetas.getNext()))) {
				products.getItems().addAll(orderProductMetas.getItems());
				products.setNext(orderProductMetas.getNext());
			}
			return orderProductMetas != null ? orderProductMetas.size() : 0;
		} finally {
			rwLocker.writeLock().unlock();
		}

	}
}
