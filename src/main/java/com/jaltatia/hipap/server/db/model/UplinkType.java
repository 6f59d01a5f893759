/*
 * Lists the two uplink types. fromString matches exact names, so "WIRED" returns WIRED, while
 * "wired" or null returns null, through a map built at class load.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum UplinkType {
    WIRED,
    WIRELESS;

    private static final Map<String, UplinkType> stringToEnum =
            new HashMap<String, UplinkType>();
    static {
        for (UplinkType uplt : values()) {
            stringToEnum.put(uplt.toString(), uplt);
        }
    }
    public static UplinkType fromString(String symbol) {
        return stringToEnum.get(symbol);
    }
}
