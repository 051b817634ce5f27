/*
 * Read-only holder of a shop owner's contact text fields and a linked VoUserMe; each getter
 * returns its field unchanged. It is Serializable, so a non-null user must also be serializable or
 * Java serialization of the owner fails.
 */
package com.dormevio.zhiyue.android.model.meta.order;

import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;

import java.io.Serializable;

/**
 * 店主信息
 */
public class OrderOwnerMeta implements Serializable {
    String name;
    String memo;
    String tel;
    String qq;
    String address;
    String email;
    VoUserMe user;

    public String getName() {
        return name;
    }

    public String getMemo() {
        return memo;
    }

    public String getTel() {
        return tel;
    }

    public String getQq() {
        return qq;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public VoUserMe getUser() {
        return user;
    }
}
