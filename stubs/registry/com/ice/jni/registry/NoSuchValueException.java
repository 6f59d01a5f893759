/*
 * Stand-in for the Windows registry over JNI (com.ice.jni.registry). A value that does not exist.
 */
package com.ice.jni.registry;

public class NoSuchValueException extends RegistryException {
	private static final long serialVersionUID = 1L;

	public NoSuchValueException(String message) {
		super(message);
	}
}
