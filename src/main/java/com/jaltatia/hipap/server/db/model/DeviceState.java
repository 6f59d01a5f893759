/*
 * Device management states, with a lookup from exact constant name to constant built once at class
 * load.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum DeviceState {  
	 CONNECTING,
	 MANAGED,
	 UNMANAGED,
	 ERROR,
	 INVALID_CREDENTIAL,
	 REBOOTING,
	 UPGRADING,
	 PENDING;
	    
	 private static final Map<String, DeviceState> stringToEnum =
	        new HashMap<String,DeviceState>();
	    static {
	        for(DeviceState state: values()) {
	        	stringToEnum.put(state.toString(), state);
	        } 
	    }
	    public static DeviceState fromString(String symbol) {
	        // Returns null for any string that is not an exact constant name.
	        return stringToEnum.get(symbol);
	    }
}
