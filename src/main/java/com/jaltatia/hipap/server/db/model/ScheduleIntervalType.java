/*
 * Lists interval types DAY, HOUR and MIN. fromString resolves an exact constant name through a
 * static map built when the class loads, so "MIN" gives MIN and "MINUTE" gives null.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum ScheduleIntervalType {
    DAY,
    HOUR,
    MIN;

    private static final Map<String, ScheduleIntervalType> stringToEnum =
            new HashMap<String, ScheduleIntervalType>();

    static {
        for (ScheduleIntervalType scheduleIntervalType : values()) {
            stringToEnum.put(scheduleIntervalType.toString(), scheduleIntervalType);
        }
    }

    public static ScheduleIntervalType fromString(String symbol) {
        return stringToEnum.get(symbol);
    }
}
