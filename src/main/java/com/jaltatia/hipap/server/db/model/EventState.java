package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum EventState {

	CHECKED, UNCHECKED;

	private static final Map<String, EventState> stringToEnum = new HashMap<String, EventState>();

	static { // Initialize map from constant name to enum constant
		// Keys are the exact constant names, so lookup is case-sensitive: "checked" returns null.
		for (EventState eventState : values())
			stringToEnum.put(eventState.toString(), eventState);
	}

	// Returns the constant for the string, or null if string is invalid
	public static EventState fromString(String symbol) {
		return stringToEnum.get(symbol);
	}

}
