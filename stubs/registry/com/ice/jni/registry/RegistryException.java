/*
 * Stand-in for the Windows registry over JNI (com.ice.jni.registry), which no Maven registry
 * serves and which needs Windows. A failed registry call.
 */
package com.ice.jni.registry;

public class RegistryException extends Exception {
	private static final long serialVersionUID = 1L;

	public RegistryException(String message) {
		super(message);
	}
}
