package com.jaltatia.hipap.server.monitor;

import com.jaltatia.hipap.server.backend.util.ThreadUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;

public class ServerListenSocket {
    private DatagramSocket server;
    private LinkedBlockingQueue<Integer> cmdQueue;
    private int port;
    private String closeCode = "911";

    public ServerListenSocket(int port, LinkedBlockingQueue<Integer> cmdQueue) {
        this.port = port;
        this.cmdQueue = cmdQueue;
    }

    public void doListen() {

        try {
            server = new DatagramSocket(port);
            while (true) {
                // New buffers are made for each packet. receive cuts any datagram longer than 128
                // bytes down to 128.
                byte[] receiveData = new byte[128];
                byte[] sendData = new byte[1];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                server.receive(receivePacket);
                // The whole 128-byte buffer is decoded. For example, "911" becomes "911" followed
                // by 125 NUL characters, and trim removes those because trim strips every char at
                // or below a space.
                String recvMsg = new String(receivePacket.getData());
                String fromAddr = receivePacket.getAddress().getHostAddress();
                recvMsg = recvMsg.trim();
                System.out.println("RECEIVED: " + recvMsg);
                System.out.println("RECEIVED from: " + receivePacket.getAddress().getHostAddress());
                InetAddress senderAddress = receivePacket.getAddress();
                int senderPort = receivePacket.getPort();
                if (!fromAddr.equalsIgnoreCase("127.0.0.1")) {
                    // unknown source
                    sendData[0] = 2;
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, senderAddress, senderPort);
                    server.send(sendPacket);
                    continue;
                }

                // Matches closeCode ignoring case; any other loopback message gets code 0.
                if (recvMsg.equalsIgnoreCase(closeCode)) {
                    System.out.println("server is ready to close...");
                    sendData[0] = 1;

                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, senderAddress, senderPort);
                    server.send(sendPacket);
                    closeServer();
                }
                else {
                    sendData[0] = 0;
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, senderAddress, senderPort);
                    server.send(sendPacket);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            if (null != server) {
                server.close();
                server = null;
            }
        }
    }

    public void closeServer() {
        if (server != null) {
            server.close();
        }
        if (cmdQueue != null) {
            // offer does not block, so if the queue is full the exit command is dropped, but the
            // process still exits below.
            cmdQueue.offer(SessionMonitorThread.CMD_EXIT);
        }
        // The one-second pause gives the monitor thread time to act on CMD_EXIT before System.exit
        // stops every thread.
        ThreadUtil.sleep(1000);
        System.exit(0);
    }
}
