package com.jaltatia.hipap.server.db.model;

/**
 * <b>File:</b> ServerStatus.java<br>
 * <b>Description:</b> Server status, such as RUNNING, STOPPED, etc.<br>
 */
public enum ServerStatus {
    STOPPED,//not running, stopped
    RUNNING,//running, started
    PORT_OCCUPIED,//start failed because the port is occupied by others
    START_FAILED,//start failed for another reason
    /**
     * PENDING covers both starting and stopping, so it alone does not tell which.
     */
    PENDING,//during start or stop
}
