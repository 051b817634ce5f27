/*
 * Product model for shop and order listings, built from JSON by parserFromJsonString and written
 * back by toJsonString. Most members are plain field accessors; a few methods derive flags such as
 * sold out, group-buy/rush type, pin, share discount and admin rights. The server sends countdowns
 * (remainSeconds, endSeconds) relative to the response, and the reFresh methods turn them into
 * absolute client times in epoch milliseconds. getCurrentGroupStatus reads those absolute times,
 * so the refresh calls must run first: left at their default 0, clientEndTime makes every group or
 * rush product read as closed.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.json.JsonObjectMapper;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OrderProductMeta implements Serializable {

    public static final String COMMITMENT = "commitment";
    public static final String PRODUCT_SHARE_DISCOUNT = "1";
    public static final int PRODUCT_STATUS_CONFIRMING_FLAG = 2;
    public static final int PRODUCT_STATUS_OFFLINE_FLAG = 1;
    public static final String SHARE_FLOW_IMAGE = "shareFlowImage";
    public static final String SHARE_FLOW_URL = "shareFlowUrl";
    /**
     * Sentinel for a missing countdown. The refresh methods store it as the client time when the
     * server value is absent or negative.
     */
    public static long TIME_VALID = -1;
    String itemId;
    String name;
    String desc;
    List<ImageInfo> images;
    String price;
    String imageId;
    String id;
    String regularPrice;
    String pin;// 是否开启拼团功能 1:开启
    OrderProductStateMeta stat;
    int stock;
    int status; // 商品状态
    OrderItemMeta shop;
    List<ProductReviewMeta> reviews;
    int type; // 商品类型 0：正常, 1：抢购, 2：团购
    int distance;// 与用户距离
    List<CommentBvo> comments; // 评论
    String groupPrice; // 团购价格
    int groupWanted; // 标记抢购或团购是否已经订阅 1: 已加心愿单
    int groupLimit; // 团购限制数量
    String groupStartTime; // 团购开始时间
    String groupCloseTime; // 团购结束时间
    String groupNotice; // 团购通知
    int groupMinAmount; // 最小成团数
    int groupSellAmount; // 已售个数
    int groupStatus; // 团购状态 1: 等待 2: 进行中 3：已关闭
    int groupUnpayAmount; // 团购未支付个数
    int groupMaxAmount; // 团购最大成团数量

    int groupWantAmount; // 想要的人数
    long remainSeconds; // 距离团购开始剩余秒数
    long endSeconds; // 距离团购结束剩余秒数
    SimpleShopMeta simpleShop; // shop
    int deliveryTime; // 配送时间
    String deliveryArea; // 配送区域
    String refId; // 稿件Id

    ProductRecommendInfoMeta recommend; // 商品推荐信息

    String productId; // 商品id

    Map<String, String> data;

    public static final String SHARE_DISCOUNT = "shareDiscount"; // 抢购分享减价活动
    // 抢购
    public static final int PRODUCT_RUSH_STATUS_WAITING = 1;
    public static final int PRODUCT_RUSH_STATUS_DOING = 2;
    public static final int PRODUCT_RUSH_STATUS_CLOSED = 3;

    public static final int PRODUCT_TYPE_NORMAL = 0;
    public static final int PRODUCT_TYPE_RUSH = 1;
    public static final int PRODUCT_TYPE_GROUP = 2;

    // 团购
    public static final int PRODUCT_GROUP_STATUS_WAITING = 1;
    public static final int PRODUCT_GROUP_STATUS_DOING = 2;
    public static final int PRODUCT_GROUP_STATUS_CLOSED = 3;

    /**
     * Absolute epoch-millisecond moments, set only by the reFresh methods or the setters. They
     * default to 0 until one of these runs.
     */
    long clientStartTime;
    long clientEndTime;
    int code;
    String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<ImageInfo> getImages() {
        return images;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPrice() {
        return price;
    }

    public String getRegularPrice() {
        return regularPrice;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * True only when pin is the string "1"; any other value means the group-buy feature is off.
     */
    public boolean isProductPin() {
        return StringUtils.equals(pin, "1");
    }

    /**
     * Parses the price string into a boxed Double, so "12.5" gives 12.5. A null price
     * (NullPointerException) or text such as "abc" (NumberFormatException) gives 0.0 instead, so
     * the result is never null.
     */
    public Double getDoublePrice() {
        Double p;
        try {
            p = Double.valueOf(price);
        } catch (NumberFormatException | NullPointerException e) {
            p = Double.valueOf(0);
        }
        return p;

    }

    public String getId() {
        return id;
    }

    public String getImageId() {
        // The first image in the images list takes precedence over the imageId field. The field is
        // the fallback only when the list is null or empty.
        if (images != null && images.size() > 0) {
            return images.get(0).getImageId();
        }
        return imageId;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getStock() {
        return stock;
    }

    public OrderProductStateMeta getStat() {
        return stat;
    }

    /**
     * 从JSON字符串解析商品，失败时返回null
     */
    public static OrderProductMeta parserFromJsonString(String s) {
        // Blank input and IOException both end in null, with the stack trace printed, so callers
        // must null-check the result.
        if (StringUtils.isNotBlank(s)) {
            try {
                return JsonObjectMapper.getObjectMapper().readValue(s, OrderProductMeta.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Passes this whole object to JsonWriter, so every serialized field, including the derived
     * client times, is written out.
     */
    public String toJsonString() throws JsonFormaterException {
        return JsonWriter.writeValue(this);
    }

    public boolean isDeleted() {
        return false;
    }

    public void setStat(OrderProductStateMeta stat) {
        this.stat = stat;
    }

    public OrderItemMeta getShop() {
        return shop;
    }

    public void setShop(OrderItemMeta shop) {
        this.shop = shop;
    }

    public List<ProductReviewMeta> getReviews() {
        return reviews;
    }

    public void setReviews(List<ProductReviewMeta> reviews) {
        this.reviews = reviews;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public List<CommentBvo> getComments() {
        return comments;
    }

    public void setComments(List<CommentBvo> comments) {
        this.comments = comments;
    }

    public String getGroupPrice() {
        return groupPrice;
    }

    public void setGroupPrice(String groupPrice) {
        this.groupPrice = groupPrice;
    }

    public int getGroupLimit() {
        return groupLimit;
    }

    public void setGroupLimit(int groupLimit) {
        this.groupLimit = groupLimit;
    }

    public String getGroupStartTime() {
        return groupStartTime;
    }

    public void setGroupStartTime(String groupStartTime) {
        this.groupStartTime = groupStartTime;
    }

    public String getGroupCloseTime() {
        return groupCloseTime;
    }

    public void setGroupCloseTime(String groupCloseTime) {
        this.groupCloseTime = groupCloseTime;
    }

    public String getGroupNotice() {
        return groupNotice;
    }

    public void setGroupNotice(String groupNotice) {
        this.groupNotice = groupNotice;
    }

    public int getGroupMinAmount() {
        return groupMinAmount;
    }

    public void setGroupMinAmount(int groupMinAmount) {
        this.groupMinAmount = groupMinAmount;
    }

    public int getGroupSellAmount() {
        return groupSellAmount;
    }

    public void setGroupSellAmount(int groupSellAmount) {
        this.groupSellAmount = groupSellAmount;
    }

    public int getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(int groupStatus) {
        this.groupStatus = groupStatus;
    }

    public int getGroupWantAmount() {
        return groupWantAmount;
    }

    public void setGroupWantAmount(int groupWantAmount) {
        this.groupWantAmount = groupWantAmount;
    }

    /**
     * Compares only the type code, so a rush product (type 1) returns false here and true from
     * getProductTypeRush.
     */
    public boolean getProductTypeGroup() {
        return getType() == PRODUCT_TYPE_GROUP;
    }

    public boolean getProductTypeRush() {
        return getType() == PRODUCT_TYPE_RUSH;
    }

    public boolean getProductTypeGroupOrRush() {
        return getProductTypeRush() || getProductTypeGroup();

    }

    public long getRemainSeconds() {
        return remainSeconds;
    }

    public void setRemainSeconds(long remainSeconds) {
        this.remainSeconds = remainSeconds;
    }

    public long getEndSeconds() {
        return endSeconds;
    }

    public void setEndSeconds(long endSeconds) {
        this.endSeconds = endSeconds;
    }

    public long getClientStartTime() {
        return clientStartTime;
    }

    public void setClientStartTime(long clientStartTime) {
        this.clientStartTime = clientStartTime;
    }

    /**
     * Converts the seconds until start into an absolute start time. Example: remainSeconds 90 at
     * now 1,000,000 ms gives 1,090,000. A negative value or -1 stores -1. Each call measures from
     * the current clock, so calling it again later moves the start forward; call it once, when the
     * server data is fresh.
     */
    public void reFreshClientStartTime() {
        long seconds = getRemainSeconds();
        long clientStart = TIME_VALID;
        if (seconds != TIME_VALID && seconds >= 0) {
            clientStart = System.currentTimeMillis() + getRemainSeconds() * 1000;
        }
        setClientStartTime(clientStart);
    }

    public long getClientEndTime() {
        return clientEndTime;
    }

    public void setClientEndTime(long clientEndTime) {
        this.clientEndTime = clientEndTime;
    }

    /**
     * Same conversion as reFreshClientStartTime, applied to endSeconds. A stored -1 makes
     * currentTime >= clientEndTime true, so getCurrentGroupStatus then reports closed.
     */
    public void reFreshClientEndTime() {
        long seconds = getEndSeconds();
        long clientEnd = TIME_VALID;
        if (seconds != TIME_VALID && seconds >= 0) {
            clientEnd = System.currentTimeMillis() + getEndSeconds() * 1000;
        }
        setClientEndTime(clientEnd);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public SimpleShopMeta getSimpleShop() {
        return simpleShop;
    }

    public void setSimpleShop(SimpleShopMeta simpleShop) {
        this.simpleShop = simpleShop;
    }

    public ProductRecommendInfoMeta getRecommend() {
        return recommend;
    }

    public void setRecommend(ProductRecommendInfoMeta recommend) {
        this.recommend = recommend;
    }

    /**
     * 获取团购当前状态
     */
    public int getCurrentGroupStatus() {
        // 0: 普通 1：等待状态 2：进行中 3：已关闭
        long currentTime = System.currentTimeMillis();
        // Stays 0 only for products that are neither group nor rush. For those two types, one of
        // the three branches below always matches.
        int ret = 0;

        // Rush products reuse the group status constants; the rush constants have the same values
        // 1, 2 and 3.
        if (type == PRODUCT_TYPE_GROUP || type == PRODUCT_TYPE_RUSH) {
            // 如果时间已到或服务端说已关闭，则显示已关闭
            if (groupStatus == PRODUCT_GROUP_STATUS_CLOSED || currentTime >= clientEndTime) {
                ret = PRODUCT_GROUP_STATUS_CLOSED;
            } else if (groupStatus == PRODUCT_GROUP_STATUS_DOING || (currentTime >= clientStartTime && currentTime < clientEndTime)) {
                ret = PRODUCT_GROUP_STATUS_DOING;
            } else if (groupStatus == PRODUCT_GROUP_STATUS_WAITING || currentTime < clientStartTime) {
                ret = PRODUCT_GROUP_STATUS_WAITING;
            }
        }
        return ret;
    }

    public int getGroupWanted() {
        return groupWanted;
    }

    public void setGroupWanted(int groupWanted) {
        this.groupWanted = groupWanted;
    }

    /**
     * Only the value 1 counts as added to the wish list.
     */
    public boolean checkGroupWanted() {
        return groupWanted == 1;
    }

    /**
     * Nested products use this same class, so each related product can carry its own related list.
     */
    List<OrderProductMeta> relatedProducts; // 相关商品
    ProductAdminMeta admin;

    public List<OrderProductMeta> getRelatedProducts() {
        return relatedProducts;
    }

    public void setRelatedProducts(List<OrderProductMeta> relatedProducts) {
        this.relatedProducts = relatedProducts;
    }

    public ProductAdminMeta getAdmin() {
        return admin;
    }

    public void setAdmin(ProductAdminMeta admin) {
        this.admin = admin;
    }

    // 是否编辑管理员，如果没有则代表跟前端用户一样
    public boolean isProductEditable() {
        // Besides a missing admin block, an editable value of 1 or more also grants editing.
        return admin == null || admin.getEditable() >= 1;
    }

    // 商品是否采纳，没有管理信息时视为未采纳
    public boolean isProductCliped() {
        // Adoption requires a cliped value of 1 or more.
        return admin != null ? admin.getCliped() >= 1 : false;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public int getGroupMaxAmount() {
        return groupMaxAmount;
    }

    public void setGroupMaxAmount(int groupMaxAmount) {
        this.groupMaxAmount = groupMaxAmount;
    }

    /**
     * There are two independent reasons to be sold out. First, stock at or below 0, which applies
     * to every type except group, so group stock is ignored. Second, for group or rush products,
     * groupSellAmount reaching a positive groupMaxAmount; a groupMaxAmount of 0 means no cap.
     * Example: a rush product with stock 5, sold 10 and max 10 is sold out.
     */
    public boolean isSellOut() {
        return (stock <= 0 && !getProductTypeGroup())
                || (getProductTypeGroupOrRush() && (groupSellAmount >= groupMaxAmount && groupMaxAmount > 0));
    }

    public int getGroupUnpayAmount() {
        return groupUnpayAmount;
    }

    public void setGroupUnpayAmount(int groupUnpayAmount) {
        this.groupUnpayAmount = groupUnpayAmount;
    }

    public int getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(int deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getDeliveryArea() {
        return deliveryArea;
    }

    public void setDeliveryArea(String deliveryArea) {
        this.deliveryArea = deliveryArea;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public boolean getIsShareDiscount() {
        // True only when the extra data map holds "shareDiscount" with the value "1". A null map
        // gives false.
        return (data != null && StringUtils.equals(data.get(SHARE_DISCOUNT), PRODUCT_SHARE_DISCOUNT));
    }

    /**
     * Id/name pair with value equality. equals and hashCode both use id and name, and both treat
     * null, so equal tags hash alike and work as hash set or map keys.
     */
    public static class Tag {
        private String id;

        private String name;

        public Tag() {
        }

        public Tag(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Tag tag = (Tag) o;

            if (id != null ? !id.equals(tag.id) : tag.id != null)
                return false;
            return name != null ? name.equals(tag.name) : tag.name == null;

        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            // Combines the two hashes with the usual 31 multiplier, and a null field adds 0.
            // Example: a null id with name hash h gives 31*0+h = h.
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
