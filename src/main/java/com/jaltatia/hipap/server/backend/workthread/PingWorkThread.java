package com.jaltatia.hipap.server.backend.workthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pool, used to run the ping tasks and the pings they start. A ping task waits on the pool
 * for its own pings, so the pool grows with the work instead of having a fixed size.
 */
public class PingWorkThread {
	private ExecutorService executor;
	
	private static PingWorkThread pingWorkThread;
	
	public static synchronized PingWorkThread getInstance(){
		if(null == pingWorkThread) pingWorkThread = new PingWorkThread();
		return pingWorkThread;
	}
	
	public PingWorkThread(){
		this.executor = Executors.newCachedThreadPool();
	}
	
	public void execute(Runnable runnable){
		this.executor.execute(runnable);
	}
	
	/**
	 * Queued tasks still finish; the next getInstance builds a new pool.
	 */
	public void close(){
		this.executor.shutdown();
		pingWorkThread = null;
	}
}
