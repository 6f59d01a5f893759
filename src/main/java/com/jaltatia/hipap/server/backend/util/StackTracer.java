/*
 * Prints the calling thread's current stack to standard output.
 */
package com.jaltatia.hipap.server.backend.util;

public class StackTracer {

	public static void printStackTrace() {
		// Leading frames are usually getStackTrace and this method itself.
		StackTraceElement[] sta = Thread.currentThread().getStackTrace();
		
		for (StackTraceElement ste : sta) {
			System.out.println(ste);
		}
	}

}
