/*
 * Keeps one shared single-thread executor for discovery tasks, so only one runs at a time and
 * later ones queue behind it. isDiscovering becomes true on each submit and goes back to false
 * only when a caller invokes complete. close shuts the executor down and clears the singleton.
 */
package com.jaltatia.hipap.server.backend.workthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pool, used to run discovery device's thread
 *
 */
public class DiscoveryWorkThread {
	private ExecutorService executor;
	private boolean isDiscovering;
	
	private static DiscoveryWorkThread discoveryWorkThread;
	
	public static synchronized DiscoveryWorkThread getInstance(){
		if(null == discoveryWorkThread)discoveryWorkThread = new DiscoveryWorkThread();
		return discoveryWorkThread;
	}
	
	public DiscoveryWorkThread(){
		this.initThreadPool();
		this.isDiscovering = false;
	}
	

	
	public void initThreadPool(){
		//use singlethread
		this.executor = Executors.newSingleThreadExecutor();
	}
	
	public void execute(Runnable runnable){
		this.executor.execute(runnable);
		// The flag is set as soon as a task is queued, not when it starts, and nothing in this
		// class clears it when the task ends.
		this.isDiscovering = true;
	}
	
	public void complete(){
		this.isDiscovering = false;
	}
	
	public void close(){
		this.executor.shutdown();
		discoveryWorkThread = null;
	}
	


}
