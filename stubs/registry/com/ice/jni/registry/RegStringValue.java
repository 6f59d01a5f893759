/*
 * Stand-in for the Windows registry over JNI (com.ice.jni.registry). A named string value of a key.
 */
package com.ice.jni.registry;

public class RegStringValue {
	final String name;
	final String data;

	public RegStringValue(RegistryKey key, String name, String data) {
		this.name = name;
		this.data = data;
	}
}
