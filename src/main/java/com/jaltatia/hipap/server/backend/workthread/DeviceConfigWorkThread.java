/*
 * Keeps one lazily created, shared pool of ten fixed threads for tasks that fetch device
 * configuration. Extra tasks queue until a thread is free. close shuts the pool down and clears
 * the shared instance, so a later getInstance starts a fresh pool.
 */
package com.jaltatia.hipap.server.backend.workthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pool, used to run getting device's configuration
 *
 */
public class DeviceConfigWorkThread {
	private ExecutorService executor;
	
	private static DeviceConfigWorkThread cfgWorkThread;
	
	public static synchronized DeviceConfigWorkThread getInstance(){
		if(null == cfgWorkThread) cfgWorkThread = new DeviceConfigWorkThread();
		return cfgWorkThread;
	}
	
	public DeviceConfigWorkThread(){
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
		cfgWorkThread = null;
	}
}
