/*
 * Runs one timed device discovery on its own thread. run starts a TdpClient that puts found
 * devices into the caller's queue, waits for replies, and then shuts the client down. isStart and
 * isStop let other threads see which phase the run has reached.
 */
package com.jaltatia.hipap.server.backend.feature;

import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.tdp.TdpClient;

import java.util.concurrent.LinkedBlockingQueue;

public class BroadcastThread extends Thread {
    private TdpClient client;
    private LinkedBlockingQueue<Device> recv_deviceQueue; // save recived device;
    private double interval; // min
    private boolean isStop;
    private boolean isStart;

    public BroadcastThread(LinkedBlockingQueue<Device> recv_deviceQueue, double interval) {
        this.recv_deviceQueue = recv_deviceQueue;
        this.interval = interval;
        isStop = false;
        isStart = false;
    }

    @Override
    public void run() {
        client = new TdpClient();
        client.Init();
        client.setRecv_deviceQueue(recv_deviceQueue);
        client.Start();
        isStart = true;
        // Converts minutes to milliseconds, truncated to int: an interval of 0.5 waits 30000 ms,
        // and 1.5 waits 90000 ms.
        client.WaitRespose((int) (interval * 60.0 * 1000.0));
        client.Done();
        isStop = true;
    }

    public boolean isStop() {
        return isStop;
    }

    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    /**
     * Null until run has created the client.
     */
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
