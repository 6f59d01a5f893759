/*
 * Holds compile-time settings shared across the program: SSL and compression switches, compression
 * level, buffer size, connection idle time and a schedule tag.
 */
package com.jaltatia.hipap.shareobject;

public class CommonParams {
    public static final boolean USE_SSL = true;
    public static final boolean USE_COMPRESSION = false;
    public static final int COMPRESSION_LEVEL = -1; //-1 is default
    public static final int BUFFER_SIZE = 1024;
    /**
     * Evaluates to 60 seconds; the multiplication keeps the value readable as a count of minutes.
     */
    public static final int CONNECT_IDLE_TIME = 1 * 60; //seconds

    public static final int SCHEDULE_TAG = -2;
}
