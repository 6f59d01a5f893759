/*
 * Lists three roles. fromString maps an exact name such as "GUEST" to its constant, and returns
 * null for "guest" or any unknown text.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum Role {
    ADMIN,
    MANAGER,
    GUEST;

    private static final Map<String, Role> stringToEnum =
            new HashMap<String, Role>();
    static {
        for (Role r : values()) {
            stringToEnum.put(r.toString(), r);
        }
    }
    public static Role fromString(String symbol) {
        return stringToEnum.get(symbol);
    }
}
