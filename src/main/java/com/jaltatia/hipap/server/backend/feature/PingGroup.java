/*
 * Starts one thread per address from a control thread, with at most 30 counted at a time; ping
 * joins the control thread before reading the result list. The control thread drains the caller's
 * IPGroup list from the front. ping then waits a further 60 ms per address before returning
 * arrayIPAvailable.
 */
package com.jaltatia.hipap.server.backend.feature;

import java.util.ArrayList;

public class PingGroup {

    private ArrayList<String> IPGroup;
    private volatile ArrayList<Thread> arrayThread;
    private volatile ArrayList<String> arrayIPAvailable;
    private int threadNumNow = 0;
    private final int MAXTHREADNUM = 30;
    private long sleepTime = 5000;

    public PingGroup(ArrayList<String> IPGroup) {
        // The list is kept by reference and emptied by the control thread, so the caller's list is
        // empty after ping.
        this.IPGroup = IPGroup;
        this.arrayThread = new ArrayList<Thread>();
        this.arrayIPAvailable = new ArrayList<String>();
    }

    public ArrayList<String> ping() {

        ArrayList<String> result = new ArrayList<String>();

        PingGroupControlThread pgThread = new PingGroupControlThread();
        Thread thread = new Thread(pgThread);
        thread.start();
        try {
            thread.join();
            // getArrayIPAvailabe sleeps sleepTime before returning the list.
            result = pgThread.getArrayIPAvailabe();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private class PingGroupControlThread implements Runnable {

        private synchronized ArrayList<String> getArrayIPAvailabe() throws InterruptedException {
            Thread.sleep(sleepTime);
            return arrayIPAvailable;
        }

        @Override
        public void run() {

            synchronized (this) {
                try {

                    // Set before the loop empties IPGroup, at 60 ms per queued address: 5
                    // addresses give 300 ms.
                    sleepTime = IPGroup.size() * 60;

                    while (IPGroup.size() > 0) { // 当队列非空时
                        // 存活线程数达到上限,则等待,直至至少一个线程完毕
                        while (threadNumNow >= MAXTHREADNUM) {
                            for (Thread thread : arrayThread) {
                                if (!(thread.getState().equals(Thread.State.TERMINATED))) {
                                    thread.join(5);
                                }
                                threadNumNow--;
                            }
                            arrayThread = new ArrayList<Thread>();
                        }

                        // 剩余线程数小于上限时，继续向线程池加入新的线程
                        Thread thread = new Thread(new PingThread(IPGroup.remove(0)));
                        thread.start();
                        threadNumNow++; // 存活线程数加1
                        arrayThread.add(thread);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private class PingThread implements Runnable {
            private String ip;

            public PingThread(String ip) {
                this.ip = ip;

            }

            @Override
            public void run() {

            }

        }

    }



    public static void main(String[] args) {
        ArrayList<String> arrayIP = new ArrayList<String>();
        arrayIP.add("172.29.85.9");
        arrayIP.add("172.29.85.10");
        arrayIP.add("172.29.85.11");
        arrayIP.add("172.29.85.12");
        arrayIP.add("172.29.85.13");


        PingGroup pg = new PingGroup(arrayIP);
        ArrayList<String> result = pg.ping();
        while (!result.isEmpty()) {
            System.out.println("Ping successful : " + result.remove(0));
        }

    }

}
