/*
 * Describes one order a buyer placed against an OrderItemMeta. It carries the buyer, product
 * counts, money amounts kept as strings, a status code, an error code and message, and an extra
 * data map. The getIs* methods turn flag entries in that map into booleans. The nested
 * OrderOrderMetaStatus class gathers the order status codes and the query filter codes. updateItem
 * refreshes part of an order from a newer copy and leaves the rest as it is.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 合购订单
 */
public class OrderOrderMeta {
    public static final String QRCODE_PREFIX = "order://";

    /**
     * Int type codes; an unset type field reads 0, the same value as TYPE_CASH.
     */
    public static final int TYPE_CASH = 0;// 现金
    public static final int TYPE_ONLINE_PAY = 1;// 在线支付

    /**
     * String keys; of these, only GROUP_STATUS and ACTION, plus DATA_SHARE_DISCOUNT below, are
     * read from data by this class's getters.
     */
    public static final String MEMO = "memo";
    public static final String SHARE_CODE = "shareCode";
    public static final String GROUP_STATUS = "groupStatus";
    public static final String ACTION = "action";
    public static final String SHARE_DESC = "shareDesc";
    public static final String SHARE_TEXT = "shareText";
    public static final String SHARE_NAME = "shareName";
    public static final String SHARE_URL = "shareUrl";
    public static final String TEL = "tel";
    public static final String ADD = "addr";
    /** 是否有分享优惠 **/
    public static final String DATA_SHARE_DISCOUNT = "shareDiscount";

    /**
     * 参团标志.
     */
    public static final int ORDER_GROUP_TYPE = 2;

    /**
     * 抢购标志.
     */
    public static final int ORDER_RUSH_TYPE = 1;
    /**
     * 限时标志
     */
    public static final int ORDER_GROUP_SET_TYPE = 3;

    String orderId;
    String partnerId;
    String itemId;
    int status;// 合购明细状态
    long createTime;
    long confirmTime;
    OrderItemMeta item;
    String title;
    VoUserMe buyer;
    List<OrderProductCountMeta> products;
    /** 额度 */
    String amount;
    /** 营业额 */
    String turnover;
    /** 优惠 */
    String discount;
    int code;// 错误代码
    String message;
    /**
     * The getIs* methods treat only the exact value "1" under their key as true.
     */
    Map<String, String> data;// 剪报的这个订单的附加信息
    String notice;// 服务通知，告诉用户需要查看的款项
    int type;
    String num;// 件数，常用来预约
    String reason;// 退单原因
    String sellerMemo;// 商家备注
    String statusMessage;// 商家拒绝的原因
    OrderGroupMeta group;
    OrderPayMeta pay;

    /**
     * Refreshes only six fields: status, createTime, confirmTime, item, title and amount. orderId,
     * buyer, products, data, pay, group and every other field keep their current values, and item
     * is shared by reference with order.
     */
    public void updateItem(OrderOrderMeta order) {
        this.status = order.status;
        this.createTime = order.createTime;
        this.confirmTime = order.confirmTime;
        this.item = order.item;
        this.title = order.title;
        this.amount = order.amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public OrderItemMeta getItem() {
        return item;
    }

    public VoUserMe getBuyer() {
        return buyer;
    }

    public int getStatus() {
        return status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getConfirmTime() {
        return confirmTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * True only when data exists and its shareDiscount entry is "1". For data {shareDiscount: "1",
     * action: "0"} this returns true while getIsAction returns false.
     */
    public boolean getIsShareDiscount() {
        return data != null
                && StringUtils.equals(data.get(DATA_SHARE_DISCOUNT), "1");
    }

    /**
     * Same rule as getIsShareDiscount, read from the groupStatus entry.
     */
    public boolean getIsGroupStatus() {
        return data != null
                && StringUtils.equals(data.get(GROUP_STATUS), "1");
    }

    /**
     * Same rule, read from the action entry.
     */
    public boolean getIsAction() {
        return data != null && StringUtils.equals(data.get(ACTION), "1");
    }

    /**
     * An inner class that holds only int constants, read as
     * OrderOrderMeta.OrderOrderMetaStatus.NAME without any instance. Codes from 0 to 26 are order
     * states; 101 to 105 are shop-side query filters; -99 and 201 to 204 are customer-side query
     * filters.
     */
    public class OrderOrderMetaStatus {
        public static final int ORDER_DONE = 11;// 订单完成
        public static final int USER_CONFIRMED = 10;// [用户] 确认下单
        public static final int SHOP_CONFIRMED = 1;// [商家] 已确认
        public static final int USER_ONLINE = 2;// [用户] 网上支付
        /**
         * USER_OFFLINE is 0, the default of an unset int, so an order whose status was never
         * filled in reads as this code.
         */
        public static final int USER_OFFLINE = 0;// [用户] 现金支付
        public static final int SHOP_UNCONFIRM = 3;// [商家] 等待确认
        public static final int USER_CANCEL = 12;// [用户] 用户取消
        public static final int SHOP_CANCEL = 13;// [商家] 已取消
        public static final int USER_UNREVIEW = 14;// [用户] 待评价
        public static final int USER_REVIEWED = 15;// [用户] 已评价
        public static final int REFUNDING = 20;// [用户] 申请退款
        public static final int SHOP_REFUND = 21;// [商家] 接受退款
        public static final int SHOP_UNREFUND = 22;// [商家] 不接受退款
        public static final int REFUNDED = 23;// 退款完成
        public static final int USER_COMPLAIN = 24;// [用户] 投诉
        public static final int FREEZED = 25;// 订单已冻结
        public static final int REMIT_DONE = 26;// 打款成功

        public static final int QUERY_SHOPER_UNCONFIRM = 101;// [商家] 待确认
        public static final int QUERY_SHOPER_CONFIRMED = 102;// [商家] 已确认
        public static final int QUERY_SHOPER_DONE = 103;// [商家] 交易完成
        public static final int QUERY_SHOPER_CLOSED = 104;// [商家] 已失败
        public static final int QUERY_SHOPER_REFUNDING = 105;// [商家] 退单

        public static final int QUERY_CUSTOMER_ALL = -99;// [用户] 全部
        public static final int QUERY_CUSTOMER_BUYING = 201;// [用户] 下单完成
        public static final int QUERY_CUSTOMER_REFUNDING = 202;// [用户] 退单中
        public static final int QUERY_CUSTOMER_CLOSED = 203;// [用户] 已失败
        public static final int QUERY_CUSTOMER_REVIEW = 204;// [用户]
        public static final int UNGROUP_BUYING = 10003;
    }

    public String getTitle() {
        return title;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getItemId() {
        return itemId;
    }

    public List<OrderProductCountMeta> getProducts() {
        return products;
    }

    public String getAmount() {
        return amount;
    }

    public String getTurnover() {
        return turnover;
    }

    public String getDiscount() {
        return discount;
    }

    public OrderPayMeta getPay() {
        return pay;
    }

    public void setPay(OrderPayMeta pay) {
        this.pay = pay;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSellerMemo() {
        return sellerMemo;
    }

    public void setSellerMemo(String sellerMemo) {
        this.sellerMemo = sellerMemo;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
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

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public OrderGroupMeta getGroup() {
        return group;
    }

    public void setGroup(OrderGroupMeta group) {
        this.group = group;
    }

}
