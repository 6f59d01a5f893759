/*
 * Holds a device ID together with one integer value for that device, with plain getters and
 * setters.
 */
package com.jaltatia.hipap.server.backend.feature;

public class ProcessingPair {
    /**
     * Boxed Long, so it may be null.
     */
    private Long deviceID; // deviceID
    private int processing; // for any number calculate, usually the value is percent.

    public ProcessingPair(Long deviceID, int processing){
        this.deviceID = deviceID;
        this.processing =  processing;
    }

    public Long getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(Long deviceID) {
        this.deviceID = deviceID;
    }

    public int getProcessing() {
        return processing;
    }

    public void setProcessing(int processing) {
        this.processing = processing;
    }
}
