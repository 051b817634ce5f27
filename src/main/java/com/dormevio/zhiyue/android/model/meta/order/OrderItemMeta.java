/*
 * Holds one purchasable item as the client receives it. It carries the owner, clip, tags,
 * location, opening times, pictures, popularity and sales stats, a list of order fields, a JSON
 * string in data, and a params map of switches. The can* and getParamArea methods read params by
 * the PARAM_ keys. The getOwner* methods flatten the nested owner and its user into plain values.
 * assgin overwrites this item with another item's values.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import com.dormevio.zhiyue.android.api.model.meta.ArticleStatBvo;
import com.dormevio.zhiyue.android.api.model.meta.ClipBasic;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单合购
 */
public class OrderItemMeta implements Serializable {
    public static final int ORDER_ITEM_STATUS_WAIT_CONFIRM = 11;// 待确认
    /**
     * Keys into the params map; of these, this class itself reads only PARAM_MSG, PARAM_PAY,
     * PARAM_CASH and PARAM_AREA.
     */
    public static final String PARAM_CASH = "cash";// 现金支付
    public static final String PARAM_PAY = "pay";// 网络支付
    public static final String PARAM_AREA = "area";// 支付区域
    public static final String PARAM_MEMBER = "member";// 特权
    public static final String PARAM_MEMBERINTRO = "memberIntro";// 特权的介绍
    public static final String PARAM_COUPON = "coupon";// 优惠券
    public static final String PARAM_COUPON_DISABLED = "coupon_disabled";// 不能使用优惠券
    public static final String PARAM_MEMBER_ENABLED = "member_enabled";
    public static final String PARAM_MSG = "msg";// 留言

    String itemId;
    String title;
    String memo;
    long createTime;
    long updateTime;
    OrderOwnerMeta owner;
    String type;
    /**
     * Raw JSON text; getDataMap parses it again on every call.
     */
    String data;
    int times;
    List<OrderFieldMeta> fields;
    String imageId;
    ClipBasic clip;// 剪辑信息
    List<ClipMeta.Tag> tags;
    String rev;
    String lat;
    String lng;
    String openTime;
    String closeTime;
    /**
     * The switch methods compare values here with the string "1".
     */
    Map<String, String> params;

    List<ImageInfo> pics;
    String cuttURL;
    // 剪报的流行数据
    ArticleStatBvo stat;
    // 购买统计数据
    SellStatMeta sellStat;

    int status;

    public OrderItemMeta() {
    }

    /**
     * A null list becomes an empty one, so size and get work on an item built this way; the
     * no-argument constructor leaves fields unset.
     */
    public OrderItemMeta(List<OrderFieldMeta> fields) {
        this.fields = fields != null ? fields : new ArrayList<OrderFieldMeta>(0);
    }

    /**
     * Copies every field from item except itemId, which this object keeps. Lists, maps and nested
     * objects are shared by reference rather than duplicated, so later changes to them show
     * through both items.
     */
    public void assgin(OrderItemMeta item) {
        this.owner = item.owner;
        this.title = item.title;
        this.memo = item.memo;
        this.createTime = item.createTime;
        this.updateTime = item.updateTime;
        this.status = item.status;
        this.type = item.type;
        this.data = item.data;
        this.times = item.times;
        this.fields = item.fields;
        this.imageId = item.imageId;
        this.clip = item.clip;
        this.tags = item.tags;
        this.rev = item.rev;
        this.lng = item.lng;
        this.lat = item.lat;
        this.openTime = item.openTime;
        this.closeTime = item.closeTime;
        this.params = item.params;
        this.pics = item.pics;
        this.cuttURL = item.cuttURL;
        this.stat = item.stat;
        this.sellStat = item.sellStat;
    }

    /**
     * size and get read the order field list directly; by the List contract, get throws
     * IndexOutOfBoundsException outside 0 to size() - 1.
     */
    public int size() {
        return fields.size();
    }

    public OrderFieldMeta get(int idx) {
        return fields.get(idx);
    }

    public List<ClipMeta.Tag> getTags() {
        return tags;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public int getTimes() {
        return times;
    }

    public String getRev() {
        return rev;
    }

    public ClipBasic getClip() {
        return clip;
    }

    public String getLng() {
        return lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getOpenTime() {
        return openTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    /**
     * Both clip getters give an empty string instead of null when no clip is attached.
     */
    public String getClipId() {
        return clip == null ? "" : clip.getId();
    }

    public String getClipName() {
        return clip == null ? "" : clip.getName();
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public List<ImageInfo> getPics() {
        return pics;
    }

    /**
     * Messaging defaults to allowed and is off only when params holds a msg value other than "1".
     * With params {msg: "0"} it returns false; with null params or no msg key it returns true.
     */
    public boolean canMessage() {
        return params == null || params.get(PARAM_MSG) == null
                || params.get(PARAM_MSG).equals("1");
    }

    /**
     * Unlike canMessage, canPay and canCash default to off. They need their key to equal "1", so
     * null params or a missing key give false; with params {pay: "1"}, canPay is true and canCash
     * false.
     */
    public boolean canPay() {
        return params != null && params.get(PARAM_PAY) != null ? StringUtils
                .equals(params.get(PARAM_PAY), "1") : false;
    }

    public boolean canCash() {
        return params != null && params.get(PARAM_CASH) != null ? StringUtils
                .equals(params.get(PARAM_CASH), "1") : false;
    }

    /**
     * Returns an empty string when params or the area key is missing.
     */
    public String getParamArea() {
        return params != null && params.get(PARAM_AREA) != null ? params
                .get(PARAM_AREA) : "";
    }

    public OrderOwnerMeta getOwner() {
        return owner;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getTitle() {
        return title;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getItemId() {
        return itemId;
    }

    public String getData() {
        return data;
    }

    /**
     * 生成data的json数据内容.
     */
    public Map<String, String> getDataMap() {
        // Starting from an empty map means blank data, or JSON whose parsing throws, yields an
        // empty map instead of an exception. The map is built anew on each call, so editing it
        // leaves data unchanged.
        Map<String, String> dataMap = new HashMap<String, String>();
        try {
            if (StringUtils.isNotBlank(data)) {
                dataMap = JsonParser.getValueEx(data, Map.class);
            }
        } catch (Exception e) {

        }
        return dataMap;
    }

    public List<OrderFieldMeta> getFields() {
        return fields;
    }

    /**
     * The string owner getters return an empty string when owner is absent, or, for avatar, user
     * name and user id, when owner's user is absent. getOwnerUser returns null instead.
     */
    public String getOwnerName() {
        return owner == null ? "" : owner.getName();
    }

    public String getOwnerAvatar() {
        return owner != null && owner.getUser() != null ? owner.getUser()
                .getAvatar() : "";
    }

    public String getOwnerMemo() {
        return owner == null ? "" : owner.getMemo();
    }

    public String getOwnerTel() {
        return owner == null ? "" : owner.getTel();
    }

    public String getOwnerQq() {
        return owner == null ? "" : owner.getQq();
    }

    public String getOwnerAddress() {
        return owner == null ? "" : owner.getAddress();
    }

    public String getOwnerEmail() {
        return owner == null ? "" : owner.getEmail();
    }

    public String getOwnerUserName() {
        return owner != null && owner.getUser() != null ? owner.getUser()
                .getName() : "";
    }

    public String getOwnerUserId() {
        return owner != null && owner.getUser() != null ? owner.getUser()
                .getUserId() : "";
    }

    public VoUserMe getOwnerUser() {
        return owner == null ? null : owner.getUser();
    }

    public String getCuttURL() {
        return cuttURL;
    }

    public void setCuttURL(String cuttURL) {
        this.cuttURL = cuttURL;
    }

    /**
     * 获取流行数据
     */
    public ArticleStatBvo getStat() {
        return stat;
    }

    /**
     * 设置流行数据
     */
    public void setStat(ArticleStatBvo articleStatBvo) {
        this.stat = articleStatBvo;
    }

    /**
     * 获取购买统计数据
     */
    public SellStatMeta getSellStat() {
        return sellStat;
    }

    /**
     * 设置购买统计数据
     */
    public void setSellStat(SellStatMeta sellStat) {
        this.sellStat = sellStat;
    }

}
