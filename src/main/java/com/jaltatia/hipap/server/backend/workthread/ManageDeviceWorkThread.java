/*
 * Holds only a logger for this class and declares no other members.
 */
package com.jaltatia.hipap.server.backend.workthread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageDeviceWorkThread {
	
	Logger logger = LoggerFactory.getLogger(ManageDeviceWorkThread.class);

}
