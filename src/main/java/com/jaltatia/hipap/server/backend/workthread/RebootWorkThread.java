/*
 * Keeps one lazily created, shared pool of ten fixed threads for reboot tasks. Tasks beyond ten
 * wait in the queue. close shuts the pool down and clears the shared instance, so the next
 * getInstance creates a new pool.
 */
package com.jaltatia.hipap.server.backend.workthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pool, used to run reboot device's thread
 *
 */
public class RebootWorkThread {
	private ExecutorService executor;
	
	private static RebootWorkThread rebootWorkThread;
	
	public static synchronized RebootWorkThread getInstance(){
		if(null == rebootWorkThread) rebootWorkThread = new RebootWorkThread();
		return rebootWorkThread;
	}
	
	public RebootWorkThread(){
		this.initThreadPool();
	}
	
	public void initThreadPool(){
		this.executor = Executors.newFixedThreadPool(10);
	}
	
	public void execute(Runnable runnable){
		this.executor.execute(runnable);
	}
	
	public void close(){
		this.executor.shutdown();
		rebootWorkThread = null;
	}
}
