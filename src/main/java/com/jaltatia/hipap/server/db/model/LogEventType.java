package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum LogEventType {
	ALL,
	DEBUG,
	LOG,
	ERROR,
	EVENT,
	;

	private static final Map<String, LogEventType> stringToEnum = new HashMap<String, LogEventType>();
	static { // Initialize map from constant name to enum constant
		// Keys are the exact constant names, so "error" in lower case returns null from
		// fromString.
		for (LogEventType logEventType : values())
			stringToEnum.put(logEventType.toString(), logEventType);
	}

	// Returns the constant for the string, or null if string is invalid
	public static LogEventType fromString(String symbol) {
		return stringToEnum.get(symbol);
	}
}
