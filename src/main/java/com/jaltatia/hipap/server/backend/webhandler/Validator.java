package com.jaltatia.hipap.server.backend.webhandler;

/**
 * Checks of the values a request brings for a device or the server.
 */
public class Validator {

	/**
	 * A dotted IPv4 address, four numbers of 0 to 255.
	 */
	public static boolean validateIP(String ip) {
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		for (String part : ip.split("\\.")) {
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	public static boolean validatePort(int port) {
		return port >= 1 && port <= 65535;
	}

	/**
	 * One to 32 letters, digits, dots, underscores or hyphens.
	 */
	public static boolean validateSshUsername(String username) {
		return username != null && username.matches("[A-Za-z0-9._-]{1,32}");
	}

	public static boolean validateLongitude(double longitude) {
		return longitude >= -180 && longitude <= 180;
	}

	public static boolean validateLatitude(double latitude) {
		return latitude >= -90 && latitude <= 90;
	}
}
