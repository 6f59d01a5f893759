package com.jaltatia.hipap.server.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.hipap.server.TestServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The monitor as the README starts it, in a JVM and work folder of its own, on the screen of
 * DISPLAY: it starts the server, and its UDP listener on 46911 ends both on "911" from 127.0.0.1,
 * after its answer 1.
 */
public class MonitorExitTest {
    static final int PORT = 9333;

    @Test
    void datagram911FromLoopbackEndsMonitorAndServer() throws Exception {
        try (TestServer monitor = new TestServer(PORT);
                DatagramSocket loopback = new DatagramSocket();
                // the address of the namespace's bridge (stubs/netns.sh)
                DatagramSocket bridge = new DatagramSocket(new InetSocketAddress("10.99.0.1", 0))) {
            monitor.start("com.jaltatia.hipap.server.monitor.HiPAPServerMonitor");
            assertEquals(0, send(loopback, "127.0.0.1", "hello"));
            assertEquals(2, send(bridge, "10.99.0.1", "911"));
            assertTrue(monitor.process().isAlive());

            assertEquals(1, send(loopback, "127.0.0.1", "911"));
            assertTrue(monitor.process().waitFor(30, TimeUnit.SECONDS), monitor.log());
            assertEquals(0, monitor.process().exitValue());
            assertFalse(TrayMonitorTest.answers(PORT));
        }
    }

    /** Sends a datagram to the listener and returns the byte of its answer. */
    static int send(DatagramSocket socket, String to, String message) throws Exception {
        socket.setSoTimeout(10000);
        socket.send(datagram(to, message));
        DatagramPacket reply = new DatagramPacket(new byte[1], 1);
        socket.receive(reply);
        return reply.getData()[0];
    }

    static DatagramPacket datagram(String to, String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.US_ASCII);
        return new DatagramPacket(data, data.length, InetAddress.getByName(to), 46911);
    }
}
