/*
 * Read-only user profile: identity and contact strings, flags, a PortalRegion, a level, a desc and
 * a list of OrderProductMeta. It has no setters or logic, so unset references come back null and
 * unset primitives come back false or 0.
 */
package com.dormevio.zhiyue.android.model.meta.user;

import com.dormevio.zhiyue.android.model.meta.order.OrderProductMeta;
import com.dormevio.zhiyue.android.model.meta.region.PortalRegion;

import java.util.List;

public class User {
    String id;
    String name;
    String avatar;
    String phone;
    boolean anonymous;
    PortalRegion region;
    String addr;
    int level;
    String desc;
    boolean block;
    List<OrderProductMeta> product;
    boolean haveNextProduct;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public PortalRegion getRegion() {
        return region;
    }

    public String getAddr() {
        return addr;
    }

    public int getLevel() {
        return level;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isBlock() {
        return block;
    }

    public List<OrderProductMeta> getProduct() {
        return product;
    }

    /**
     * Named with get rather than is, unlike isAnonymous and isBlock; it only returns the stored
     * flag.
     */
    public boolean getHaveNextProduct() {
        return haveNextProduct;
    }
}
