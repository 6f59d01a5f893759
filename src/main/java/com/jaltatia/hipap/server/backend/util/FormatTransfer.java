package com.jaltatia.hipap.server.backend.util;

/**
 * The byte order helpers of the tdp package, plus the address text of the session lists.
 */
public class FormatTransfer extends com.jaltatia.hipap.server.tdp.FormatTransfer {

	public static String getIPnPort(String ip, String port) {
		return ip + ":" + port;
	}
}
