/*
 * Stand-in for the Windows registry over JNI (com.ice.jni.registry): the root keys. The values live
 * in a properties file (see RegistryKey).
 */
package com.ice.jni.registry;

public class Registry {
	public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE");
}
