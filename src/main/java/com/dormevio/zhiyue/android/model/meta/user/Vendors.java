/*
 * An ArrayList of Vender with lookup by id.
 */
package com.dormevio.zhiyue.android.model.meta.user;

import java.util.ArrayList;

public class Vendors extends ArrayList<Vender> {

    /**
     * Returns the first match by id, or null when none matches or id is null.
     */
    public Vender getVendor(String id) {
        for (Vender vender : this) {
            if (id != null && id.equals(vender.getId())) {
                return vender;
            }
        }
        return null;
    }
}
