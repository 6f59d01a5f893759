/*
 * Builds TDP replies with TdpPacket and serves them from a loopback UDP socket run by a thread of
 * its own. It then checks which replies end up as Device objects in the queues of TdpUnicastClient
 * and TdpClient. Replies are spoiled one way each: checksum, length, trailing bytes, or an empty
 * one-byte field.
 */
package com.jaltatia.hipap.server.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltatia.hipap.server.db.model.Device;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What the TDP client takes from the replies to a probe: well-formed replies become devices, each
 * from its own fields only; replies with a wrong checksum or length are dropped.
 */
public class TdpReplyTest {

    static byte[] reply(String mac, String essid, TdpField... more) {
        TdpPacket p = new TdpPacket();
        p.setMode(TdpPacket.TDP_UNICAST);
        byte[] macBytes = new byte[6];
        // Only the last MAC byte is set: "01" gives 00-00-00-00-00-01. A null essid leaves the
        // field out.
        macBytes[5] = (byte) Integer.parseInt(mac, 16);
        p.addField(new TdpField(TdpPacket.FIELD_TYPE.TDP_TYPE_MAC, (short) 6, macBytes));
        if (essid != null) {
            byte[] e = essid.getBytes(StandardCharsets.UTF_8);
            p.addField(new TdpField(TdpPacket.FIELD_TYPE.TDP_TYPE_ESSID, (short) e.length, e));
        }
        for (TdpField f : more) {
            p.addField(f);
        }
        p.buildPacket();
        return p.getBytes();
    }

    /** A reply with two bytes after its last field, its length and checksum made to match. */
    static byte[] trailing(byte[] reply) {
        TdpPacket p = new TdpPacket();
        p.setData(Arrays.copyOf(reply, reply.length + 2));
        // The length field at offset 2 counts the bytes after the header. It is raised by 2, and
        // then the checksum is zeroed and filled again, so only the trailing bytes make the reply
        // wrong.
        ByteBuffer.wrap(p.getBytes()).putShort(2, (short) (reply.length + 2 - TdpPacket.TDP_HEADER_SIZE));
        p.zeroChecksum();
        p.fillChecksum();
        return p.getBytes();
    }

    /** A reply whose management protocol, a one-byte field, is empty. */
    static byte[] emptyByteField(String mac) {
        return reply(mac, "x", new TdpField(TdpPacket.FIELD_TYPE.TDP_TYPE_MNGRPROTOL, (short) 0, new byte[0]));
    }

    /** Answers the given number of probes, each with all the replies. */
    static void answer(DatagramSocket device, int probes, List<byte[]> replies) {
        // For each probe, every reply is sent to the probe's source address. Any failure ends the
        // thread silently.
        new Thread(() -> {
            try {
                for (int i = 0; i < probes; i++) {
                    DatagramPacket request = new DatagramPacket(new byte[512], 512);
                    device.receive(request);
                    for (byte[] r : replies) {
                        device.send(new DatagramPacket(r, r.length, request.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
                // the test fails on the devices it misses
            }
        }).start();
    }

    @Test
    void onlyWellFormedRepliesBecomeDevicesEachWithItsOwnFields() throws Exception {
        // One bit is flipped at offset 9; badLength raises byte 3, the low byte of the length at
        // offset 2.
        byte[] badChecksum = reply("03", "x");
        badChecksum[9] ^= 1;
        byte[] badLength = reply("04", "x");
        badLength[3] += 1;
        List<byte[]> replies = new ArrayList<byte[]>();
        replies.add(reply("01", "first"));
        replies.add(badChecksum);
        replies.add(badLength);
        replies.add(trailing(reply("05", "x")));
        replies.add(emptyByteField("06"));
        replies.add(reply("02", null));

        try (DatagramSocket device = new DatagramSocket(40012, InetAddress.getLoopbackAddress())) {
            answer(device, 1, replies);

            TdpUnicastClient client = new TdpUnicastClient();
            client.put("127.0.0.1", device.getLocalPort());
            client.Init();
            client.Start();
            client.WaitRespose(2000);
            client.Done();

            List<Device> found = new ArrayList<Device>(client.getRecv_deviceQueue());
            // Of the six replies, only 01, 06 and 02 become devices, in the order they were sent;
            // 03 (checksum), 04 (length) and 05 (trailing bytes) are dropped.
            assertEquals(3, found.size());
            assertEquals("00-00-00-00-00-01", found.get(0).getMacAddress());
            assertEquals("first", found.get(0).getEssid());
            assertEquals("00-00-00-00-00-06", found.get(1).getMacAddress());
            assertEquals("00-00-00-00-00-02", found.get(2).getMacAddress());
            // A reply without an ESSID field gives an empty string, not null.
            assertEquals("", found.get(2).getEssid());
        }
    }

    @Test
    void aUnicastProbeGoesOutAgainAfterDone() throws Exception {
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Each round sends three replies, of which 06 and 01 become devices. The queue keeps
            // the first round's devices, so it holds 2 after round 1 and 4 after round 2.
            answer(device, 2, Arrays.asList(trailing(reply("05", "x")), emptyByteField("06"), reply("01", "first")));

            TdpClient client = new TdpClient("127.0.0.1", device.getLocalPort(), 0);
            client.Init();
            for (int round = 1; round <= 2; round++) {
                client.Start();
                client.WaitRespose(1000);
                client.Done();
                assertEquals(2 * round, client.getRecv_deviceQueue().size());
            }
        }
    }
}
