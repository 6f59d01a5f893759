/*
 * Stand-in device: its management side, SSH with a forward to the TDMP responder. Not written yet.
 */
package com.jaltatia.hipap.stubs;

import java.util.Properties;

public class DeviceManagement {
    final Properties state;

    public DeviceManagement(Properties state) {
        this.state = state;
    }

    public void start() throws Exception {
    }
}
