/*
 * Probes one IPv4 address, or an inclusive range, with unicast TDP requests to port 20002 on its
 * own thread. run queues every target address on a single TdpUnicastClient, starts it, waits
 * interval milliseconds for replies, and closes it. Found devices go into recv_deviceQueue, and
 * isStop turns true once the wait has finished.
 */
package com.jaltatia.hipap.server.backend.feature;

import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.tdp.Convert;
import com.jaltatia.hipap.server.tdp.FormatTransfer;
import com.jaltatia.hipap.server.tdp.TdpUnicastClient;

import java.util.concurrent.LinkedBlockingQueue;

public class IPScanThread extends Thread {

    private String ipAddrStart = null; // start ip
    private String ipAddrEnd = null; // end ip
    private int interval = 0; // ms
    private LinkedBlockingQueue<Device> recv_deviceQueue = new LinkedBlockingQueue<Device>();
    // save recived device
    private int port = 20002;
    private boolean isStop;

    /**
     * Leaves the start address null, so run returns at once unless setIPStart is called first. The
     * queue is also set to null here, replacing the field's initial queue.
     */
    public IPScanThread() {
        ipAddrStart = null;
        ipAddrEnd = null;
        recv_deviceQueue = null;
        interval = 0;
        isStop = false;

    }

    /**
     * With no end address, run probes only ipAddrStart.
     */
    public IPScanThread(String ipAddrStart, LinkedBlockingQueue<Device> recv_deviceQueue,
                        int interval) {
        this.ipAddrStart = ipAddrStart;
        this.ipAddrEnd = null;
        this.recv_deviceQueue = recv_deviceQueue;
        this.interval = interval;
        isStop = false;

    }

    public IPScanThread(String ipAddrStart, String ipAddrEnd,
                        LinkedBlockingQueue<Device> recv_deviceQueue, int interval) {
        this.ipAddrStart = ipAddrStart;
        this.ipAddrEnd = ipAddrEnd;
        this.recv_deviceQueue = recv_deviceQueue;
        this.interval = interval;
        isStop = false;

    }

    public void setIPStart(String ipStr) {
        ipAddrStart = ipStr;
    }

    public String getIPStart() {
        return ipAddrStart;
    }

    public void setIPEnd(String ipStr) {
        ipAddrEnd = ipStr;
    }

    public String getIPEnd() {
        return ipAddrEnd;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public void setIsStop(boolean isStop) {
        this.isStop = isStop;
    }

    public boolean getIsStop() {
        return isStop;
    }

    public void setRecvDeviceBlockQueue(LinkedBlockingQueue<Device> recv_deviceQueue) {
        this.recv_deviceQueue = recv_deviceQueue;
    }

    public LinkedBlockingQueue<Device> getRecvDeviceBlockQueue() {
        return this.recv_deviceQueue;
    }

    public void run(){
        // Without a start address nothing is sent, and isStop stays false.
        if(ipAddrStart == null){
            return;
        }

        if(ipAddrEnd == null){
            //only one ip address, unicast
            TdpUnicastClient client = new TdpUnicastClient();
            client.Init();
            client.setRecv_deviceQueue(recv_deviceQueue);
            // The single target is queued before Start, and the client then waits interval ms for
            // replies.
            client.put(ipAddrStart, port);
            client.Start();
            client.WaitRespose(interval);
            client.Done();
            isStop = true;
        }else{
            // Addresses are compared as unsigned ints, and walked as longs so that the loop ends
            // at 255.255.255.255 and 127.255.255.255 too.
            int ipStart = FormatTransfer.hBytesToInt(Convert.ipStrToByte(this.ipAddrStart));
            int ipEnd = FormatTransfer.hBytesToInt(Convert.ipStrToByte(this.ipAddrEnd));

            System.out.println(this.ipAddrStart);
            System.out.println(this.ipAddrEnd);
            // swap the start Ip and end ip
            if (Integer.compareUnsigned(ipStart, ipEnd) > 0) {
                int ipTmp = ipStart;
                ipStart = ipEnd;
                ipEnd = ipTmp;
            }

            TdpUnicastClient client = new TdpUnicastClient();
            client.Init();
            client.setRecv_deviceQueue(recv_deviceQueue);
            // multi ip address, unicast once for every ip. When the two addresses are too
            // large, it will cost a long time.
            for (long ipTmp = Integer.toUnsignedLong(ipStart); ipTmp <= Integer.toUnsignedLong(ipEnd); ipTmp++) {
                // The long is cast back to int and turned into bytes and then a dotted string,
                // reversing the conversion above.
                byte[] b = FormatTransfer.toHH((int) ipTmp);
                client.put(Convert.ipByteToStr(b), port);
            }
            // Every target is queued before Start, and a single wait of interval ms follows for
            // the whole range.
            client.Start();
            client.WaitRespose(interval);
            client.Done();
            isStop = true;
        }

    }


    public static void main(String[] args){
        LinkedBlockingQueue<Device> recv_deviceQueue = new LinkedBlockingQueue<Device>();
        IPScanThread thread = new IPScanThread("192.168.1.250", "192.168.1.254", recv_deviceQueue, 5000);
        thread.start();
    }
}
