/*
 * Lists reboot states. fromString finds a state by its exact constant name, such as "ERROR",
 * through a map filled at class load, and returns null for any other text.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum RebootState {
    PENDING,
    REBOOTING,
    ERROR,
    COMPLETED;

    private static final Map<String, RebootState> stringToEnum =
            new HashMap<String, RebootState>();
    static {
        for (RebootState rs : values())
            stringToEnum.put(rs.toString(), rs);
    }
    public static RebootState fromString(String symbol) {
        return stringToEnum.get(symbol);
    }
}
