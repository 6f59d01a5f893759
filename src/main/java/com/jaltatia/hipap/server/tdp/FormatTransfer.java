package com.jaltatia.hipap.server.tdp;

/**
 * Byte order helpers of the TDP and TDMP packets. All values are big-endian (network order).
 */
public class FormatTransfer {

	public static byte[] htonl(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	public static byte[] htons(short n) {
		return new byte[] { (byte) (n >>> 8), (byte) n };
	}

	public static int ntohl(byte[] b) {
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public static short ntohs(byte[] b) {
		return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}

	/**
	 * An int as four bytes, high byte first; the inverse of hBytesToInt.
	 */
	public static byte[] toHH(int n) {
		return htonl(n);
	}

	public static int hBytesToInt(byte[] b) {
		return ntohl(b);
	}
}
