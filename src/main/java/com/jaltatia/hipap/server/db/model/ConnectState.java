/*
 * Lists connection states and maps each constant's name back to the constant through a static map
 * filled once at class load.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum ConnectState {
	 CONNECTING,
	 CONNECTED,
	 ERROR,
	 DISCONNECTING,
	 DISCONNECTED;
	 
	 private static final Map<String, ConnectState> stringToEnum =
	        new HashMap<String,ConnectState>();
	    static {
	        for(ConnectState state: values()) {
	        	stringToEnum.put(state.toString(), state);
	        } 
	    }
	    public static ConnectState fromString(String symbol) {
	        // Unknown, differently cased or null input returns null.
	        return stringToEnum.get(symbol);
	    }
}
