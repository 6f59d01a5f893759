/*
 * Keeps a lazily created, process-wide executor with one worker, so mail tasks run one at a time
 * in the order they are submitted.
 */
package com.jaltatia.hipap.server.backend.workthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MailThread {
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	
	private static MailThread mailThread;
	
	public static synchronized MailThread getInstace(){
		if(null == mailThread)mailThread = new MailThread();
		return mailThread;
	}
	
	/**
	 * The package-private constructor keeps code outside this package from creating extra
	 * instances.
	 */
	MailThread(){
		
	}
	
	public void execute(Runnable runnable){
		this.executor.execute(runnable);
	}
}
