/*
 * Keeps one lazily created, shared pool for unicast tasks. Its fixed size is eight threads, and
 * callers can read that number through getPoolsize. close shuts the pool down and clears the
 * singleton, so a later getInstance builds a new one.
 */
package com.jaltatia.hipap.server.backend.workthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pool, used to run unicast device thread
 *
 */
public class UnicastWorkThread {
	
	private ExecutorService executor;
	private static UnicastWorkThread workThread;
	private static final int poolSize = 8;
	
	public static synchronized UnicastWorkThread getInstance(){
		if(null == workThread) workThread = new UnicastWorkThread();
		return workThread;
	}
	
	public UnicastWorkThread(){
		this.initThreadPool();
	}
	
	public void initThreadPool(){
		this.executor = Executors.newFixedThreadPool(poolSize);
	}
	
	public void execute(Runnable runnable){
		this.executor.execute(runnable);
	}
	
	public void close(){
		this.executor.shutdown();
		workThread = null;
	}
	
	/**
	 * Static, so callers can read the thread count without creating or touching the pool.
	 */
	public static int getPoolsize(){
		return poolSize;
	}

}
