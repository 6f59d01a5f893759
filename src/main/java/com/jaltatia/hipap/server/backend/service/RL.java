/*
 * Holds one lazily created ResourceBundle behind a static accessor; load must be given a bundle
 * base name before get can return text.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.util.ExceptionUtil;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RL {
	static Logger logger = LoggerFactory.getLogger(RL.class);
	private static RL rl = null;
	private ResourceBundle rb = null;

	public static RL i() {
		if (rl == null) {
			rl = new RL();
		}
		return rl;
	}

	public void load(String property_name) throws Exception {
		this.rb = ResourceBundle.getBundle(property_name);
	}

	public ResourceBundle getRb() {
		return rb;
	}
	
	/**
	 * Get properties from resource file
	 */
	public static String get(String key){
		// Stays empty when the key is absent or load was never called (getRb() is then null), so
		// callers concatenating the result get no text instead of an exception.
		String val = "";
		try {
			val = RL.i().getRb().getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(ExceptionUtil.getException(e));
		}
		return val;
	}
	
}
