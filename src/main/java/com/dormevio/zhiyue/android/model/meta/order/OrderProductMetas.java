/*
 * A page of products edited in place by id, keeping pinned products in a leading block.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import com.dormevio.zhiyue.android.utils.StringUtils;

/**
 * 商品列表, next 为下一页的偏移, "-1" 表示没有更多
 */
public class OrderProductMetas extends PagedMetas<OrderProductMeta> {
    /**
     * Null or non-numeric next gives -1, the same result as "-1" itself.
     */
    public long getLongNext() {
        try {
            return Long.valueOf(next);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * First index with a null-safe id match, or -1, in which case the calling methods change
     * nothing.
     */
    private int indexOf(String productId) {
        for (int i = 0; i < items.size(); i++) {
            if (StringUtils.equals(items.get(i).getId(), productId)) {
                return i;
            }
        }
        return -1;
    }

    /** 新商品排在置顶商品之后 */
    public void addNewItem(OrderProductMeta product) {
        // With [pinned, pinned, unpinned] the loop stops at 2, so the new item goes at index 2.
        int i = 0;
        while (i < items.size() && items.get(i).isProductPin()) {
            i++;
        }
        items.add(i, product);
    }

    public void updateItem(OrderProductMeta product) {
        int i = indexOf(product.getId());
        if (i >= 0) {
            items.set(i, product);
        }
    }

    public void removeItem(String productId) {
        int i = indexOf(productId);
        if (i >= 0) {
            items.remove(i);
        }
    }

    public void pinItem(String productId) {
        int i = indexOf(productId);
        if (i >= 0) {
            // Removing before add(0, …) moves the product to the front without leaving a
            // duplicate.
            OrderProductMeta product = items.remove(i);
            product.setPin("1");
            items.add(0, product);
        }
    }

    public void offItem(String productId) {
        int i = indexOf(productId);
        if (i >= 0) {
            OrderProductMeta product = items.get(i);
            // ORs in the offline bit only; the item keeps its position and its other status bits.
            product.setStatus(product.getStatus() | OrderProductMeta.PRODUCT_STATUS_OFFLINE_FLAG);
        }
    }
}
