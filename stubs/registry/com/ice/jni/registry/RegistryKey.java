/*
 * Stand-in for the Windows registry over JNI (com.ice.jni.registry): a key whose string values are
 * kept in the properties file ./conf/setting/registry.properties, one entry "key path\name=data"
 * per value. Every key path exists; a value exists once it is set.
 */
package com.ice.jni.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class RegistryKey {
	static final File STORE = new File("./conf/setting/registry.properties");

	private final String path;

	RegistryKey(String path) {
		this.path = path;
	}

	/**
	 * Any path opens, even one never written, unlike the Windows registry, where opening a missing
	 * key fails with NoSuchKeyException.
	 */
	public RegistryKey openSubKey(String name) throws NoSuchKeyException, RegistryException {
		return new RegistryKey(path + "\\" + name);
	}

	/**
	 * The class name is ignored and nothing is written, unlike the Windows registry, which creates
	 * the key.
	 */
	public RegistryKey createSubKey(String name, String className) throws RegistryException {
		return openSubKey(name);
	}

	public void setValue(RegStringValue value) throws RegistryException {
		Properties values = load();
		values.setProperty(path + "\\" + value.name, value.data);
		save(values);
	}

	public String getStringValue(String name) throws NoSuchKeyException, NoSuchValueException,
			RegistryException {
		String data = load().getProperty(path + "\\" + name);
		if (data == null) {
			throw new NoSuchValueException(path + "\\" + name);
		}
		return data;
	}

	public void deleteValue(String name) throws NoSuchValueException, RegistryException {
		Properties values = load();
		if (values.remove(path + "\\" + name) == null) {
			throw new NoSuchValueException(path + "\\" + name);
		}
		save(values);
	}

	public void closeKey() throws RegistryException {
	}

	private static Properties load() throws RegistryException {
		Properties values = new Properties();
		if (STORE.exists()) {
			try (InputStream in = new FileInputStream(STORE)) {
				values.load(in);
			} catch (IOException e) {
				throw new RegistryException(e.toString());
			}
		}
		return values;
	}

	private static void save(Properties values) throws RegistryException {
		try (OutputStream out = new FileOutputStream(STORE)) {
			values.store(out, "registry stand-in");
		} catch (IOException e) {
			throw new RegistryException(e.toString());
		}
	}
}
