/*
 * Thin wrapper over one MD5 MessageDigest. Feed the bytes in order with update; digest then
 * returns the 16-byte hash and resets the state for the next input.
 */
package com.jaltatia.hipap.server.backend.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of the firmware image check.
 */
public class MD5 {
	private final MessageDigest md;

	public MD5() throws NoSuchAlgorithmException {
		md = MessageDigest.getInstance("MD5");
	}

	public void update(byte[] buf, int offset, int len) {
		md.update(buf, offset, len);
	}

	public byte[] digest() {
		return md.digest();
	}
}
