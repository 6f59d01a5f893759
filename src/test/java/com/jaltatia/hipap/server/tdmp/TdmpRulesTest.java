/*
 * Checks the TDMP side through packets built with TdmpPacket. reply builds a status reply whose
 * fields carry its serial, decode runs bytes through the decoder and reads the packets back, and
 * handler makes an adapter waiting on one serial. JUnit gives each test a new instance, so the
 * session and decoder fields are new in each test, while the decode calls within one test share
 * them. Further tests cover the queue's blocking wait, a failed connect and TdmpSyncAPIs calls
 * when no device answers.
 */
package com.jaltatia.hipap.server.tdmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.hipap.server.db.model.DeviceWirelessTbl;
import com.jaltatia.hipap.server.tdmp.controller.TdmpHandlerAdapter;
import com.jaltatia.hipap.server.tdmp.model.TdmpProtocalDecoder;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpField;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpPacket;
import com.jaltatia.hipap.server.tdp.FormatTransfer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.junit.jupiter.api.Test;

/**
 * What the server takes from a device over TDMP: packets cut at their length and checked by
 * their CRC, a reply taken only under the serial of the request it answers, and no failed, late
 * or missing reply taken for a success.
 */
public class TdmpRulesTest {
    /**
     * A partial packet left by one decode call is completed by the next call in the same test,
     * because both use this session and decoder.
     */
    final IoSession session = new DummySession();
    final TdmpProtocalDecoder decoder = new TdmpProtocalDecoder();

    /** A status reply with its serial, and the serial times 100 as its transmit rate. */
    static byte[] reply(int serial) {
        TdmpPacket p = new TdmpPacket();
        p.setOpCode(TdmpPacket.OPCODE.TDMP_OP_STATUSINFO_GET);
        p.setDir(TdmpPacket.DIR.TDMP_DIR_REPLY);
        p.setSerialNo(serial);
        // A 4-byte value in network byte order; serial 7 gives 700, which is checked when the
        // reply is received.
        p.addField(new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_TX_RATE, (short) 4, FormatTransfer.htonl(serial * 100)));
        p.buildPacket();
        return p.getBytes();
    }

    /** The packets the decoder gives for bytes read in one go. */
    List<TdmpPacket> decode(byte[]... parts) throws Exception {
        // The parts are joined so they arrive as one read.
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            read.write(part);
        }
        // flush does nothing; the decoded packets stay in getMessageQueue, which is read back
        // below.
        AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
            @Override
            public void flush(NextFilter nextFilter, IoSession s) {
            }
        };
        decoder.decode(session, IoBuffer.wrap(read.toByteArray()), out);
        List<TdmpPacket> packets = new ArrayList<TdmpPacket>();
        for (Object o : out.getMessageQueue()) {
            packets.add((TdmpPacket) o);
        }
        return packets;
    }

    /** A handler waiting for the reply with this serial, which it posts to replies. */
    static TdmpHandlerAdapter handler(int serial, TdmpCmdMessageQueue replies) {
        TdmpHandlerAdapter handler = new TdmpHandlerAdapter();
        handler.setNotifyQueue(replies);
        handler.setSerialNo(serial);
        return handler;
    }

    static List<Integer> serials(List<TdmpPacket> packets) {
        List<Integer> serials = new ArrayList<Integer>();
        for (TdmpPacket p : packets) {
            serials.add(p.getSerialNo());
        }
        return serials;
    }

    @Test
    void packetsAreCutAtTheirLengthAndABadChecksumIsDropped() throws Exception {
        byte[] third = reply(3);
        // Two whole packets plus the first 25 bytes of the third give serials 1 and 2 only; the
        // other bytes of the third give serial 3 in the next call.
        assertEquals(Arrays.asList(1, 2), serials(decode(reply(1), reply(2), Arrays.copyOf(third, 25))));
        assertEquals(Arrays.asList(3), serials(decode(Arrays.copyOfRange(third, 25, third.length))));

        byte[] bad = reply(4);
        // Flipping the low bit of the last byte spoils the packet. That nothing is decoded from
        // it, and that packet 5 still decodes, shows the bad bytes were not kept.
        bad[bad.length - 1] ^= 1;
        assertEquals(Arrays.asList(), serials(decode(bad)));
        assertEquals(Arrays.asList(5), serials(decode(reply(5))));
    }

    @Test
    void aReplyIsTakenOnlyUnderTheSerialOfTheRequest() throws Exception {
        TdmpCmdMessageQueue replies = new TdmpCmdMessageQueue();
        TdmpHandlerAdapter handler = handler(7, replies);

        // A reply with serial 6 to a handler waiting for 7 posts nothing and sets no ack.
        handler.messageReceived(session, decode(reply(6)).get(0));
        assertEquals(0, replies.GetMessageCnt());
        assertFalse(handler.isAck());

        handler.messageReceived(session, decode(reply(7)).get(0));
        TdmpCmdMessage answer = replies.PollMessage();
        assertEquals(700, ((TdmpCmdMessage.MsgDeviceStatusInfo) answer.getMsgObj()).getTxRate());
        assertTrue(handler.isAck());
    }

    @Test
    void theAddressesOfASystemInfoReplyAreReadPastAnIpv6One() throws Exception {
        TdmpCmdMessageQueue replies = new TdmpCmdMessageQueue();
        TdmpHandlerAdapter handler = handler(8, replies);
        TdmpPacket p = new TdmpPacket();
        p.setOpCode(TdmpPacket.OPCODE.TDMP_OP_SYSTEMINFO_GET);
        p.setDir(TdmpPacket.DIR.TDMP_DIR_REPLY);
        p.setSerialNo(8);
        byte[] addresses = ByteBuffer.allocate(32).putInt(2).putShort((short) 2).putShort((short) 16).put(new byte[16])
                .putShort((short) 1).putShort((short) 4).put(new byte[] { 10, 99, 0, 11 }).array();
        p.addField(new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_ADDRESS, (short) addresses.length, addresses));
        p.buildPacket();
        handler.messageReceived(session, decode(p.getBytes()).get(0));
        TdmpCmdMessage.MsgDeviceSysInfo info = (TdmpCmdMessage.MsgDeviceSysInfo) replies.PollMessage().getMsgObj();
        assertEquals("10.99.0.11", info.getAddrList().get(1));
    }

    @Test
    void aWaitForAMessageEndsWhenOneIsPosted() throws Exception {
        TdmpCmdMessageQueue queue = new TdmpCmdMessageQueue();
        // Posts after 200 ms, so WaitMessage is already blocked when the message comes.
        new Thread(() -> {
            try {
                Thread.sleep(200);
                queue.PostMessage(new TdmpCmdMessage());
            } catch (InterruptedException e) {
                // the wait below then fails
            }
        }).start();
        // A preemptive 5 s timeout fails the test instead of hanging it if the wait never returns;
        // the count of 1 afterwards shows the wait did not take the message.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> queue.WaitMessage());
        assertEquals(1, queue.GetMessageCnt());
    }

    @Test
    void aFailedConnectLeavesNoThreadBehind() throws Exception {
        // A snapshot of live threads; connecting to loopback port 1 is expected to fail.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertFalse(new TdmpClientThread("127.0.0.1", 1).connect());
        List<String> left = new ArrayList<String>();
        // Up to 50 checks 100 ms apart, about 5 s, for threads that end late. Any thread started
        // meanwhile that is not in the snapshot counts as left behind.
        for (int i = 0; i < 50; i++) {
            left.clear();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t)) {
                    left.add(t.getName());
                }
            }
            if (left.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(), left);
    }

    /** The calls on the worker of a device that is not connected, or that ended. */
    @Test
    void aFailedLateOrMissingReplyIsNoSuccess() throws Exception {
        TdmpSyncAPIs apis = new TdmpSyncAPIs();
        TdmpCmdMessage.MsgConfigVer version = new TdmpCmdMessage().new MsgConfigVer();
        apis.initEnv();
        // No device is connected, so the call fails within its 5000 timeout.
        assertFalse(apis.getWirelessTable(new ArrayList<DeviceWirelessTbl>(), 5000));
        // the connection status (4: disconnected) is answered without the error of the request before
        assertEquals(4, apis.getConnStatus());
        // a reply that comes after its request gave up waiting is not taken for the next request
        assertFalse(apis.getConfigVer(version, 0));
        assertEquals(4, apis.getConnStatus());

        // After cleanEnv, each call with a timeout of 100 must still return false.
        apis.cleanEnv();
        assertFalse(apis.firmwareUpdateDevice("firmware.bin", 100));
        assertFalse(apis.setWirelessConfig(new TdmpCmdMessage().new MsgConfig(), 100));
        assertFalse(apis.getConfigFile("backup.cfg", 100));
        assertFalse(apis.setConfigFile("backup.cfg", 100));
        assertFalse(apis.getConfigVer(version, 100));
    }
}
