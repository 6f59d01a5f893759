package com.jaltatia.hipap.server.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltatia.hipap.server.db.model.Device;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What the TDP client takes from the replies to a probe: well-formed replies become devices, each
 * from its own fields only; replies with a wrong checksum or length are dropped.
 */
public class TdpReplyTest {

    static byte[] reply(String mac, String essid) {
        TdpPacket p = new TdpPacket();
        p.setMode(TdpPacket.TDP_UNICAST);
        byte[] macBytes = new byte[6];
        macBytes[5] = (byte) Integer.parseInt(mac, 16);
        p.addField(new TdpField(TdpPacket.FIELD_TYPE.TDP_TYPE_MAC, (short) 6, macBytes));
        if (essid != null) {
            byte[] e = essid.getBytes(StandardCharsets.UTF_8);
            p.addField(new TdpField(TdpPacket.FIELD_TYPE.TDP_TYPE_ESSID, (short) e.length, e));
        }
        p.buildPacket();
        return p.getBytes();
    }

    @Test
    void onlyWellFormedRepliesBecomeDevicesEachWithItsOwnFields() throws Exception {
        byte[] badChecksum = reply("03", "x");
        badChecksum[9] ^= 1;
        byte[] badLength = reply("04", "x");
        badLength[3] += 1;
        List<byte[]> replies = new ArrayList<byte[]>();
        replies.add(reply("01", "first"));
        replies.add(badChecksum);
        replies.add(badLength);
        replies.add(reply("02", null));

        // the client keeps ports as shorts: a port below 32768
        try (DatagramSocket device = new DatagramSocket(20012, InetAddress.getLoopbackAddress())) {
            Thread responder = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[512], 512);
                    device.receive(request);
                    for (byte[] r : replies) {
                        device.send(new DatagramPacket(r, r.length, request.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // the test fails on the devices it misses
                }
            });
            responder.start();

            TdpUnicastClient client = new TdpUnicastClient();
            client.put("127.0.0.1", device.getLocalPort());
            client.Init();
            client.Start();
            client.WaitRespose(2000);
            client.Done();

            List<Device> found = new ArrayList<Device>(client.getRecv_deviceQueue());
            assertEquals(2, found.size());
            assertEquals("00-00-00-00-00-01", found.get(0).getMacAddress());
            assertEquals("first", found.get(0).getEssid());
            assertEquals("00-00-00-00-00-02", found.get(1).getMacAddress());
            assertEquals("", found.get(1).getEssid());
        }
    }
}
