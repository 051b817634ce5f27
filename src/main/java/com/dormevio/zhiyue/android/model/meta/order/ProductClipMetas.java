/*
 * Holds one page of a product listing response: the product items, a total, a next-page cursor and
 * headline data, with headlineBuilded filled by setter. size and get index straight into items.
 * filter drops products whose type is not normal, rush or group. hasMore decides paging from the
 * cursor, and getOrderType maps sort modes to request codes.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import com.dormevio.zhiyue.android.api.model.meta.HeadLine;
import com.dormevio.zhiyue.android.api.model.meta.HeadLineBvo;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProductClipMetas {

    public static enum OrderType {
        DEFAULT, RATE, SELL_VOLUME, LBS, MAX;
    }

    List<OrderProductMeta> items;
    String total;
    String next;
    List<HeadLineBvo> headline;
    List<HeadLine> headlineBuilded;
    String nextStatus;

    public ProductClipMetas() {
    }

    public ProductClipMetas(List<OrderProductMeta> items) {
        // Replaces a null list with an empty one so size and get work. The no-arg constructor
        // leaves items null until filled, and size or get would then throw.
        this.items = (items == null ? new ArrayList<OrderProductMeta>(0) : items);
    }

    public int size() {
        return items.size();
    }

    public OrderProductMeta get(int location) {
        return items.get(location);
    }

    /**
     * Returns the first product whose itemId matches, or null when items is null or nothing
     * matches.
     */
    private OrderProductMeta findOrderProductMeta(String itemId) {
        if (items != null) {
            for (OrderProductMeta productMeta : items) {
                if (StringUtils.equals(productMeta.getItemId(), itemId)) {
                    return productMeta;
                }
            }
        }
        return null;
    }

    public void filter() {
        if (items != null) {
            // Removing through the iterator edits the list in place without a
            // ConcurrentModificationException. Example: a product of type 5 is dropped, while
            // types 0, 1 and 2 stay.
            Iterator<OrderProductMeta> iterator = items.iterator();
            while (iterator.hasNext()) {
                OrderProductMeta itemMeta = iterator.next();
                if (itemMeta.getType() != OrderProductMeta.PRODUCT_TYPE_GROUP && itemMeta.getType() != OrderProductMeta.PRODUCT_TYPE_RUSH && itemMeta.getType() != OrderProductMeta.PRODUCT_TYPE_NORMAL) {
                    iterator.remove();
                }
            }
        }
    }

    public String getTotal() {
        return total;
    }

    public String getNext() {
        return next;
    }

    public List<OrderProductMeta> getItems() {
        return items;
    }

    public List<HeadLineBvo> getHeadline() {
        return headline;
    }

    public List<HeadLine> getHeadlineBuilded() {
        return headlineBuilded;
    }

    public void setHeadlineBuilded(List<HeadLine> headlineBuilded) {
        this.headlineBuilded = headlineBuilded;
    }

    public long getLongNext() {
        long ret = -1;
        try {
            // A null or non-numeric cursor throws NumberFormatException, which leaves the -1
            // result. Example: "20" gives 20, and "" gives -1.
            ret = Long.valueOf(next);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    public boolean hasMore() {
        // Any non-negative cursor means another page, "0" included.
        return next != null && getLongNext() >= 0;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getOrderType(OrderType orderType) {
        // DEFAULT, MAX and a null argument all map to "0".
        String ret = "0";
        if (orderType == OrderType.RATE) {
            ret = "1";
        } else if (orderType == OrderType.SELL_VOLUME) {
            ret = "2";
        } else if (orderType == OrderType.LBS) {
            ret = "3";
        }
        return ret;
    }
    public String getNextStatus() {
        return nextStatus;
    }

    public void setNextStatus(String nextStatus) {
        this.nextStatus = nextStatus;
    }
}
