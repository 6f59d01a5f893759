/*
 * Keeps one lazily created, shared pool of ten fixed threads for backup tasks. At most ten run at
 * once and the rest wait in the queue. close shuts the pool down and clears the shared instance,
 * so the next getInstance builds a new pool.
 */
package com.jaltatia.hipap.server.backend.workthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pool, used to run backup device's configuration
 *
 */
public class BackupWorkThread {
	private ExecutorService executor;
	
	private static BackupWorkThread backupWorkThread;
	
	public static synchronized BackupWorkThread getInstance(){
		if(null == backupWorkThread) backupWorkThread = new BackupWorkThread();
		return backupWorkThread;
	}
	
	public BackupWorkThread(){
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
		backupWorkThread = null;
	}
}
