package com.jaltatia.hipap.server.db.model;

import java.util.HashMap;
import java.util.Map;

public enum GroupType {
	AUTO,
	MANUAL,
	/**
	 * Unlike the other constants this one is mixed case, and fromString accepts only that exact
	 * spelling.
	 */
	firmwareInfoTree;

	private static final Map<String, GroupType> stringToEnum = new HashMap<String, GroupType>();

	static { // Initialize map from constant name to enum constant
		for (GroupType groupType : values())
			stringToEnum.put(groupType.toString(), groupType);
	}

	// Returns the constant for the string, or null if string is invalid
	public static GroupType fromString(String symbol) {
		return stringToEnum.get(symbol);
	}
}
