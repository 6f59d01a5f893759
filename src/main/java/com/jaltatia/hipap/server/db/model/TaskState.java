/*
 * Lists task states. fromString looks up the exact constant name in a map filled once by the
 * static block, so "FAILED" resolves, while lowercase or unknown text yields null.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum TaskState {
    RUNNING,
    COMPLETED,
    PENDING,
    FAILED,
    CANCELLED;

    private static final Map<String, TaskState> stringToEnum =
                        new HashMap<String, TaskState>();
    static {
        for (TaskState ts : values()) {
            stringToEnum.put(ts.toString(), ts);
        }
    }
    public static TaskState fromString(String symbol) {
        return stringToEnum.get(symbol);
    }
}
