/*
 * Lists upgrade states. fromString returns the constant whose name matches exactly, such as
 * "UPGRADING", and null for other text, using a map filled once at class load.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum UpgradeState {
    PENDING,
    UPGRADING,
    ERROR,
    COMPLETED;

    private static final Map<String, UpgradeState> stringToEnum =
                        new HashMap<String, UpgradeState>();
    static {
        for (UpgradeState us : values()) {
            stringToEnum.put(us.toString(), us);
        }
    }
    public static UpgradeState fromString(String symbol) {
        return stringToEnum.get(symbol);
    }
}
