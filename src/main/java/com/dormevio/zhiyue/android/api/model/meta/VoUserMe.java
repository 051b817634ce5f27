/*
 * Serializable logged-in user record. UserManager.setUser copies userId, name and avatar into a
 * User; appId is not copied.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.io.Serializable;

public class VoUserMe implements Serializable {
    String userId;
    String name;
    String avatar;
    String appId;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAppId() {
        return appId;
    }
}
