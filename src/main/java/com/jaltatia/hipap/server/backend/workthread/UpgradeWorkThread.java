/*
 * Keeps one lazily created, shared pool of ten fixed threads for firmware upload tasks. Extra
 * tasks queue until a thread is free. close shuts the pool down and drops the shared instance so a
 * new one can be built.
 */
package com.jaltatia.hipap.server.backend.workthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pool, used to run upload firmware thread
 *
 */
public class UpgradeWorkThread {
	private ExecutorService executor;
	
	private static UpgradeWorkThread upgradeWorkThread;
	
	public static synchronized UpgradeWorkThread getInstance(){
		if(null == upgradeWorkThread)upgradeWorkThread = new UpgradeWorkThread();
		return upgradeWorkThread;
	}
	
	public UpgradeWorkThread(){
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
		upgradeWorkThread = null;
	}
}
