/*
 * Stand-in for the Windows registry over JNI (com.ice.jni.registry). A key that does not exist.
 */
package com.ice.jni.registry;

public class NoSuchKeyException extends RegistryException {
	private static final long serialVersionUID = 1L;

	public NoSuchKeyException(String message) {
		super(message);
	}
}
