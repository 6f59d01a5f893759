package com.jaltatia.hipap.server.tdp;

/**
 * Text forms of bytes and IPv4 addresses.
 */
public class Convert {

	/**
	 * Two lower-case hex digits.
	 */
	public static String byteToHexString(byte b) {
		return String.format("%02x", b & 0xFF);
	}

	/**
	 * Two hex digits per byte, no separator.
	 */
	public static String bytesToHexString(byte[] bytes) {
		return bytes == null ? "" : bytesToHexStringByLen(bytes, bytes.length);
	}

	/**
	 * Hex of the first len bytes.
	 */
	public static String bytesToHexStringByLen(byte[] bytes, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < bytes.length; i++) {
			sb.append(byteToHexString(bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * "a.b.c.d" to four bytes.
	 */
	public static byte[] ipStrToByte(String ip) {
		String[] parts = ip.trim().split("\\.");
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) Integer.parseInt(parts[i]);
		}
		return b;
	}

	public static String ipByteToStr(byte[] b) {
		return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF);
	}
}
