/*
 * Lists nine task kinds. fromString returns the constant whose name matches exactly, such as
 * "IPSCAN", and null for anything else, using a map built once at class load.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum TaskType {
    DISCOVERY,
    PING,
    REBOOT,
    UPGRADE,
    ALL,
    MAIL,
    IPSCAN,
    MANAGE,
    UNMANAGE;

    private static final Map<String, TaskType> stringToEnum =
            new HashMap<String, TaskType>();
    static {
        for (TaskType tt : values()) {
            stringToEnum.put(tt.toString(), tt);
        }
    }
    public static TaskType fromString(String symbol) {
        return stringToEnum.get(symbol);
    }
}
