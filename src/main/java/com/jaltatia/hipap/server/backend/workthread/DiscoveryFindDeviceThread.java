/*
 * Runs one discovery pass on its own thread through a TdpClient. It initialises the client, hands
 * it the caller's queue so found devices land there, starts it, waits for responses for a set
 * time, then finishes the client. isStart and isStop let other threads see how far the pass has
 * got.
 */
package com.jaltatia.hipap.server.backend.workthread;

import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.tdp.TdpClient;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread class, used to discovery device
 *
 */

public class DiscoveryFindDeviceThread extends Thread{
	private LinkedBlockingQueue<Device> recv_deviceQueue;
	private boolean isStop;
	private boolean isStart;
	private double interval;
	private TdpClient client;
	
	public DiscoveryFindDeviceThread(LinkedBlockingQueue<Device> recv_deviceQueue, double interval){
		this.recv_deviceQueue = recv_deviceQueue;
		this.interval = interval;
		this.isStop = false;
		this.isStart = false;
	}
	
	@Override
	public void run(){
		// The client is created only inside run, so getClient returns null until the thread has
		// started.
		client = new TdpClient();
		client.Init();
		client.setRecv_deviceQueue(recv_deviceQueue);
		client.Start();
		this.isStart = true;
		// interval is in minutes. For example, 0.5 becomes 0.5*60*1000 = 30000 ms, and the int
		// cast drops any fraction of a millisecond.
		client.WaitRespose((int)(this.interval*60*1000));		
		client.Done();
		this.isStop = true;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	public TdpClient getClient() {
		return client;
	}

	public boolean isStart() {
		return isStart;
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

}
