/*
 * Stand-in for a managed wireless device (the server's devices are not here). It answers TDP
 * discovery on UDP 20002 with the fields of its settings file, and offers SSH with a forward to
 * its TDMP responder (DeviceManagement). Start one per network namespace (stubs/netns.sh dev N).
 *
 *   java -cp 'target/classes:target/test-classes:target/stub-lib/*' \
 *       com.jaltatia.hipap.stubs.DeviceStandIn stubs/device/device1.properties
 */
package com.jaltatia.hipap.stubs;

import com.jaltatia.hipap.server.tdp.FormatTransfer;
import com.jaltatia.hipap.server.tdp.TdpField;
import com.jaltatia.hipap.server.tdp.TdpPacket;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class DeviceStandIn {
    public static final int TDP_PORT = 20002;

    /** The device's state: its settings, changed by what the server sets over TDMP. */
    final Properties state = new Properties();

    public DeviceStandIn(String settingsFile) throws Exception {
        try (InputStream in = new FileInputStream(settingsFile)) {
            state.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn(args[0]);
        new DeviceManagement(device.state).start();
        device.answerDiscovery();
    }

    String get(String key) {
        synchronized (state) {
            return state.getProperty(key, "");
        }
    }

    /** Answers TDP requests for ever: broadcasts to (sender, 20002), unicasts to the sender. */
    void answerDiscovery() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.bind(new InetSocketAddress(TDP_PORT));
            byte[] buf = new byte[1500];
            while (true) {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                byte[] data = new byte[request.getLength()];
                System.arraycopy(buf, 0, data, 0, data.length);
                Byte mode = requestMode(data);
                if (mode == null) {
                    continue;
                }
                byte[] reply = reply(ByteBuffer.wrap(data).getInt(4));
                int port = mode == TdpPacket.TDP_BROADCAST ? TDP_PORT : request.getPort();
                socket.send(new DatagramPacket(reply, reply.length, request.getAddress(), port));
            }
        }
    }

    /** The mode of a well-formed discovery request (version 1, right length and CRC), else null. */
    static Byte requestMode(byte[] data) {
        if (data.length < TdpPacket.TDP_HEADER_SIZE || data[0] != TdpPacket.TDP_VERSION
                || ByteBuffer.wrap(data).getShort(2) + TdpPacket.TDP_HEADER_SIZE != data.length) {
            return null;
        }
        TdpPacket packet = new TdpPacket();
        packet.setCheckSum(ByteBuffer.wrap(data).getInt(8));
        packet.setData(data.clone());
        return packet.resolvePkt() ? data[1] : null;
    }

    byte[] reply(int serial) {
        TdpPacket packet = new TdpPacket();
        packet.setMode(TdpPacket.TDP_UNICAST);
        packet.setSerialNo(serial);
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_CMD, FormatTransfer.htonl(TdpPacket.COMMAND.RESPONSE));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_ORGINATION_CODE, FormatTransfer.htonl(Integer.parseInt(get("org_code"))));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_PORT_ID, text("port_id"));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_SOFTVER, text("firmware_version"));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_MAC, hex(get("mac").replace("-", "")));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_HOST, text("host"));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_PRODUCT, text("product"));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_MACHINE_CODE, hex(get("machine_code")));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_REGION_CODE, hex(get("region_code")));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_ESSID, text("essid"));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_MNGRPROTOL, new byte[] { Byte.parseByte(get("manage_protocol")) });
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_MNGRPORT, FormatTransfer.htons(Short.parseShort(get("web_port"))));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_WLS_MODE, new byte[] { Byte.parseByte(get("wireless_mode")) });
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_DEVICE_ID, text("name"));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_CPUFREQMAX, FormatTransfer.htonl(Integer.parseInt(get("cpu_max"))));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_MEMMAX, FormatTransfer.htonl(Integer.parseInt(get("memory"))));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_LONGITUDE, text("longitude"));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_LATITUDE, text("latitude"));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_LINKTYPE, new byte[] { Byte.parseByte(get("uplink")) });
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_ROOT_AP_ESSID, text("root_ap_essid"));
        add(packet, TdpPacket.FIELD_TYPE.TDP_TYPE_ROOT_AP_BSSID, text("root_ap_bssid"));
        packet.buildPacket();
        return packet.getBytes();
    }

    private static void add(TdpPacket packet, byte type, byte[] value) {
        packet.addField(new TdpField(type, (short) value.length, value));
    }

    private byte[] text(String key) {
        return get(key).getBytes(StandardCharsets.UTF_8);
    }

    /** Hex digits to bytes, two digits a byte. */
    static byte[] hex(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
