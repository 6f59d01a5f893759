/*
 * Sends TDP requests to one address on port 20002 as a Runnable. run creates a TdpClient for that
 * address, puts found devices into the caller's queue, waits timeout for replies, and then closes
 * the client.
 */
package com.jaltatia.hipap.server.backend.feature;

import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.tdp.TdpClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnicastThread implements Runnable {
    Logger logger = LoggerFactory.getLogger(UnicastThread.class);
    private boolean isFound;
    private boolean isStop;
    private TdpClient client;

    private LinkedBlockingQueue<Device> recv_deviceQueue; // save recived Device

    private String ipAddr; // unicast ip address
    private int port;
    private int timeout; // time out

    /**
     * The port is fixed at 20002; only the address, queue and wait time come from the caller.
     */
    public UnicastThread(String ipAddr, LinkedBlockingQueue<Device> recv_deviceQueue, int timeout) {
        this.isFound = false;
        this.isStop = false;
        this.port = 20002;
        this.ipAddr = ipAddr;
        this.recv_deviceQueue = recv_deviceQueue;
        this.timeout = timeout;

    }

    public void run() {

        // Calling setStop(true) before the thread runs makes run return without creating a client,
        // so getClient stays null.
        if (isStop) {
            return;
        }

        this.client = new TdpClient(ipAddr, port, 2);
        client.Init();
        client.setRecv_deviceQueue(recv_deviceQueue);
        client.Start();
        client.WaitRespose(this.timeout);
        client.Done();

    }

    public boolean isFound() {
        return this.isFound;
    }

    /**
     * Null until run has created the client.
     */
    public TdpClient getClient() {
        return this.client;
    }

    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    public boolean getStop() {
        return this.isStop;
    }
}
