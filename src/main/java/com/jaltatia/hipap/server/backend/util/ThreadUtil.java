package com.jaltatia.hipap.server.backend.util;

public class ThreadUtil {

	/**
	 * Sleeps; an interrupt ends the sleep early and is otherwise ignored.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// woken early
		}
	}
}
