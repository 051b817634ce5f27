/*
 * Caches product listings for each clip and optional order. It fetches them through ZhiyueApi and
 * turns each page's raw headline entries into HeadLine objects with article atoms. loadNew returns
 * a cached non-empty list or fetches the first page with cursor "0", and loadMore appends the next
 * page using the cursor saved on the cached list. All lists share one map guarded by a read-write
 * lock. Requests run outside the lock, so loadMore looks the list up again after fetching.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.model.meta.HeadLine;
import com.dormevio.zhiyue.android.api.model.meta.HeadLineBvo;
import com.dormevio.zhiyue.android.api.model.meta.VoArticleDetail;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.model.meta.order.ProductClipMetas;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpException;

public class ProductClipManager {
    final ZhiyueApi api;
    final ArticleAbstractTransform articleAbstractTransform;
    final HtmlParserImpl htmlParserImpl;
    final int maxArticleImageWidthPixels;

    ReentrantReadWriteLock rwLocker = new ReentrantReadWriteLock();
    /**
     * The key is the clip alone when order is blank, otherwise clip + "_" + order; clip "12" with
     * order "hot" gives "12_hot".
     */
    final Map<String, ProductClipMetas> data = new TreeMap<String, ProductClipMetas>();

    public ProductClipManager(ZhiyueApi api,
            ArticleAbstractTransform articleAbstractTransform,
            HtmlParserImpl htmlParserImpl, int maxArticleImageWidthPixels) {
        this.api = api;
        this.articleAbstractTransform = articleAbstractTransform;
        this.htmlParserImpl = htmlParserImpl;
        this.maxArticleImageWidthPixels = maxArticleImageWidthPixels;
    }

    public void clear() {
        rwLocker.writeLock().lock();
        try {
            data.clear();
        } finally {
            rwLocker.writeLock().unlock();
        }
    }

    /**
     * Uses the same key rule as getItems; a blank clip removes nothing.
     */
    public void clear(String clip, String order) {
        rwLocker.writeLock().lock();
        try {
            if (StringUtils.isBlank(clip)) {
                return;
            }
            if (StringUtils.isBlank(order)) {
                data.remove(clip);
            } else {
                data.remove(clip + "_" + order);
            }
        } finally {
            rwLocker.writeLock().unlock();
        }
    }

    /**
     * Only a non-empty cached list short-circuits the request. A fresh page is filtered and gets
     * its headlines built before it is shared, so that work needs no lock. An empty or null result
     * is returned but not stored, so the next call fetches again.
     */
    public ProductClipMetas loadNew(String clip, String order, String lbs,
            String size, String productType, String nextStatus) throws HttpException,
            DataParserException {

        ProductClipMetas items = getItems(clip, order);
        if (items != null && items.size() > 0) {
            return items;
        }

        items = api.getProductClip(clip, order, lbs, "0", size, productType,
                nextStatus);
        if (items != null) {
            items.filter();
            genHeadLineList(items);
        }
        try {
            rwLocker.writeLock().lock();
            if (items != null && items.size() > 0) {
                putItems(clip, order, items);
            }
        } finally {
            rwLocker.writeLock().unlock();
        }
        return items;
    }

    /**
     * ReentrantReadWriteLock lets a thread that holds the write lock also take the read lock,
     * which is why loadMore can call this inside its write-locked block. A blank clip gives null.
     */
    public ProductClipMetas getItems(String clip, String order) {
        try {
            rwLocker.readLock().lock();
            if (StringUtils.isBlank(clip)) {
                return null;
            }
            if (StringUtils.isBlank(order)) {
                return data.get(clip);
            } else {
                return data.get(clip + "_" + order);
            }
        } finally {
            rwLocker.readLock().unlock();
        }
    }

    /**
     * Takes no lock of its own, so callers hold the write lock, as loadNew does; a blank clip
     * stores nothing.
     */
    public void putItems(String clip, String order, ProductClipMetas items) {
        if (StringUtils.isBlank(clip)) {
            return;
        }
        if (StringUtils.isBlank(order)) {
            data.put(clip, items);
        } else {
            data.put(clip + "_" + order, items);
        }
    }

    /**
     * Returns the raw size of the fetched page, not the merged list's size. With nothing cached it
     * falls back to loadNew and returns that list's size. A negative next cursor returns 0 without
     * a request.
     */
    public int loadMore(String clip, String order, String lbs, String size,
            String productType, String nextStatus) throws HttpException,
            DataParserException {
        ProductClipMetas itemMetas = getItems(clip, order);
        if (itemMetas == null) {
            itemMetas = loadNew(clip, order, lbs, size, productType, "0");
            return itemMetas != null ? itemMetas.size() : 0;
        }

        // 已经是最后一页。本地已经没有数据
        if (itemMetas.getLongNext() < 0) {
            return 0;
        }

        ProductClipMetas productItemMetas = api.getProductClip(clip, order,
                lbs, itemMetas.getNext(), size, productType, nextStatus);
        try {
            rwLocker.writeLock().lock();
            itemMetas = getItems(clip, order);
            if (itemMetas == null) { // cleared while the page was fetched
                return 0;
            }
            // A page is merged when it has items or still carries a cursor, so an empty page can
            // still advance the cursor. The whole merged list is then filtered again and its
            // headlines rebuilt.
            if (productItemMetas != null
                    && (productItemMetas.size() > 0 || StringUtils
                            .isNotBlank(productItemMetas.getNext()))) {
                itemMetas.getItems().addAll(productItemMetas.getItems());
                itemMetas.setNext(productItemMetas.getNext());
                itemMetas.setNextStatus(productItemMetas.getNextStatus());
            }

            itemMetas.filter();
            genHeadLineList(itemMetas);
            return productItemMetas != null ? productItemMetas.size() : 0;
        } finally {
            rwLocker.writeLock().unlock();
        }
    }

    /**
     * A null source list gives an empty list, so setHeadlineBuilded always receives a non-null
     * list.
     */
    private void genHeadLineList(ProductClipMetas productItemMetas) {
        List<HeadLineBvo> headLineBvoList = productItemMetas.getHeadline();
        List<HeadLine> headLines = new ArrayList<HeadLine>();

        if (headLineBvoList != null) {
            for (HeadLineBvo headLineBvo : headLineBvoList) {
                headLines.add(build(headLineBvo));
            }
        }
        productItemMetas.setHeadlineBuilded(headLines);
    }

    private HeadLine build(HeadLineBvo headLineBvo) {
        HeadLine headLine = new HeadLine();
        headLine.setItemId(headLineBvo.getItemId());
        headLine.setImageId(headLineBvo.getImageId());
        headLine.setTitle(headLineBvo.getTitle());
        headLine.setImageInfo(headLineBvo.getImageInfo());
        VoArticleDetail articleDetail = headLineBvo.getArticle();
        // If building the article throws, the headline is still returned, only without an atom.
        try {
            Article article = ArticleBuilder.make(articleDetail,
                    articleAbstractTransform, htmlParserImpl,
                    maxArticleImageWidthPixels);
            CardMetaAtom cardMetaAtom = new CardMetaAtom(article.getItemId(),
                    article, null, CardMetaAtom.ArticleType.HEADLINE);
            headLine.setAtom(cardMetaAtom);
        } catch (Exception e) {
        }
        return headLine;
    }

}
