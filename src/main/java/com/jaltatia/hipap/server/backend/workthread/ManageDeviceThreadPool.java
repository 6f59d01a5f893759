/*
 * Keeps one lazily created, shared cached thread pool for device-management tasks. The pool starts
 * a new thread whenever none is idle and reuses idle ones, with no fixed limit on how many run at
 * once. close shuts it down and clears the singleton.
 */
package com.jaltatia.hipap.server.backend.workthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pool, used to run manage device's thread
 *
 */
public class ManageDeviceThreadPool {
	private ExecutorService executor;	

	private static ManageDeviceThreadPool manageDeviceThreadPool;
	
	public static synchronized ManageDeviceThreadPool getInstance(){
		if(null == manageDeviceThreadPool) manageDeviceThreadPool = new ManageDeviceThreadPool();
		return manageDeviceThreadPool;
	}
	
	public ManageDeviceThreadPool(){
		this.initThreadPool();
	}
	
	public void initThreadPool(){
		this.executor = Executors.newCachedThreadPool();
	}
	
	public void execute(Runnable runnable){
		this.executor.execute(runnable);
	}
	
	public void close(){
		this.executor.shutdown();
		manageDeviceThreadPool = null;
	}
}
