/*
 * Stand-in for the device's TDMP agent on its 127.0.0.1:20003, reached by the server through the
 * SSH forward of DeviceManagement. It answers each request with the same opcode and serial from
 * the device's state (the settings file's keys below), and a set changes that state.
 */
package com.jaltatia.hipap.stubs;

import com.jaltatia.hipap.server.tdmp.pakcet.TdmpEndpoint;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpField;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpPacket;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpPacket.FIELD_TYPE;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpPacket.OPCODE;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TdmpResponder {
    /** Where the firmware goes (SCP, in the device's folder), told in the FM_UPDATE_START reply. */
    public static final String FIRMWARE_PATH = "/firmware.bin";

    private static final int TEXT = 0;
    /** TDMP field type: the settings key holding its value. */
    private static final Map<Short, String> KEYS = new HashMap<Short, String>();
    /** TDMP field type: bytes of its big-endian number, or TEXT for UTF-8. */
    private static final Map<Short, Integer> WIDTHS = new HashMap<Short, Integer>();

    static {
        field(FIELD_TYPE.TDMP_TYPE_HOSTNAME, "host", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_DEVICEID, "name", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_SOFTVER, "firmware_version", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_PRODUCT, "product", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_MACHINE_CODE, "machine_code", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_REGION_CODE, "region_code", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_ESSID, "essid", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_CPU_FREQ_MAX, "cpu_max", 4);
        field(FIELD_TYPE.TDMP_TYPE_MEM_MAX, "memory", 4);
        field(FIELD_TYPE.TDMP_TYPE_MNGRPROTO, "manage_protocol", 1);
        field(FIELD_TYPE.TDMP_TYPE_MNGRPORT, "web_port", 2);
        field(FIELD_TYPE.TDMP_TYPE_LONGITUDE, "longitude", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_LATITUDE, "latitude", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_UPLINKTYPE, "uplink", 1);
        field(FIELD_TYPE.TDMP_TYPE_WLS_MODE, "wireless_mode", 1);
        field(FIELD_TYPE.TDMP_TYPE_UPGRADE_COUNT, "upgrade_count", 4);
        field(FIELD_TYPE.TDMP_TYPE_ROOT_AP_ESSID, "root_ap_essid", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_TMP_VERSION, "tmp_version", 1);
        field(FIELD_TYPE.TDMP_TYPE_ROOT_AP_BSSID, "root_ap_bssid", TEXT);
        // status; CPU load and free memory in ten-thousandths of a percent, totals "UNIT:number"
        field(FIELD_TYPE.TDMP_TYPE_TX_RATE, "tx_rate", 4);
        field(FIELD_TYPE.TDMP_TYPE_RX_RATE, "rx_rate", 4);
        field(FIELD_TYPE.TDMP_TYPE_CPU_FREQ_CUR, "cpu_load", 4);
        field(FIELD_TYPE.TDMP_TYPE_MEM_FREE, "memory_free", 4);
        field(FIELD_TYPE.TDMP_TYPE_CLIENT_NUM, "clients", 4);
        field(FIELD_TYPE.TDMP_TYPE_WLAN_TX_TOTAL, "tx_total", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_WLAN_RX_TOTAL, "rx_total", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_SIGNAL, "signal", 4);
        field(FIELD_TYPE.TDMP_TYPE_CCQ, "ccq", 4);
        field(FIELD_TYPE.TDMP_TYPE_WLAN_TX_LATENCY, "tx_latency", 4);
        field(FIELD_TYPE.TDMP_TYPE_WLAN_RX_LATENCY, "rx_latency", 4);
        // wireless configuration
        field(FIELD_TYPE.TDMP_TYPE_AIRMAX, "airmax", 1);
        field(FIELD_TYPE.TDMP_TYPE_CONTRY_CODE, "country_code", 4);
        field(FIELD_TYPE.TDMP_TYPE_CHANNEL_WIDTH, "channel_width", 4);
        field(FIELD_TYPE.TDMP_TYPE_CHANNEL_SHIFTING, "channel_shifting", 4);
        field(FIELD_TYPE.TDMP_TYPE_MODE, "mode", 1);
        field(FIELD_TYPE.TDMP_TYPE_SWITCH_FREQ_SCAN_LIST, "frequency_scan", 1);
        field(FIELD_TYPE.TDMP_TYPE_ANTENNA_GAIN, "antenna_gain", 4);
        field(FIELD_TYPE.TDMP_TYPE_CABLE_LOSS, "cable_loss", 4);
        field(FIELD_TYPE.TDMP_TYPE_OUTPUT_POWER, "output_power", 4);
        field(FIELD_TYPE.TDMP_TYPE_AUTO_RATE, "auto_rate", 4);
        field(FIELD_TYPE.TDMP_TYPE_MX_TX_RATE, "max_tx_rate", 4);
        field(FIELD_TYPE.TDMP_TYPE_SECURITY, "security_level", 4);
        field(FIELD_TYPE.TDMP_TYPE_AUTH_TYPE, "auth_type", 4);
        field(FIELD_TYPE.TDMP_TYPE_KEY_VALUE, "wireless_key", TEXT);
        field(FIELD_TYPE.TDMP_TYPE_SWITCH_TDP, "tdp", 1);
        field(FIELD_TYPE.TDMP_TYPE_SWITCH_CDP, "cdp", 1);
        field(FIELD_TYPE.TDMP_TYPE_SECURITY_TYPE, "security_type", 1);
        field(FIELD_TYPE.TDMP_TYPE_SECURITY_ENCRYPT, "security_encrypt", 1);
        field(FIELD_TYPE.TDMP_TYPE_AP_ISOLATION, "ap_isolation", 1);
        field(FIELD_TYPE.TDMP_TYPE_AUTO_DISTANCE, "auto_distance", 1);
        field(FIELD_TYPE.TDMP_TYPE_DISTANCE, "distance", 4);
        field(FIELD_TYPE.TDMP_TYPE_CHANNEL, "channel", 4);
        field(FIELD_TYPE.TDMP_TYPE_WIRELESS_TYPE, "wireless_type", 1);
        field(FIELD_TYPE.TDMP_TYPE_CONFIG_VER, "config_version", TEXT);
    }

    /** The fields (TdmpPacket.FIELD_TYPE) of the system info, status and wireless configuration replies. */
    private static final short[] SYSTEM_INFO = { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 100, 101, 102, 103, 104,
            105, 106, 128 };
    private static final short[] STATUS = { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26 };
    private static final short[] WIRELESS = { 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 80,
            83, 107, 108, 109, 110, 113 };

    private static void field(short type, String key, int width) {
        KEYS.put(type, key);
        WIDTHS.put(type, width);
    }

    private final Properties state;
    private final DeviceManagement device;

    public TdmpResponder(Properties state, DeviceManagement device) {
        this.state = state;
        this.device = device;
    }

    /** Listens on 127.0.0.1:20003 and serves each connection on a thread of its own. */
    public void start() throws IOException {
        final ServerSocket listener = new ServerSocket();
        listener.bind(new InetSocketAddress("127.0.0.1", TdmpEndpoint.SERVER_OPTION.SERVER_PORT));
        daemon(() -> {
            while (true) {
                Socket s = listener.accept();
                daemon(() -> serve(s));
            }
        });
    }

    interface Body {
        void run() throws Exception;
    }

    static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                System.out.println("stand-in device: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Answers request after request until the link closes; a packet that fails its checks is dropped. */
    void serve(Socket socket) throws IOException {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[TdmpPacket.TDMP_HEADER_SIZE];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header);
                byte[] data = new byte[header.length + (h.getShort(16) & 0xffff)];
                System.arraycopy(header, 0, data, 0, header.length);
                in.readFully(data, header.length, data.length - header.length);
                TdmpPacket request = new TdmpPacket();
                request.setCheckSum(h.getInt(12));
                request.setData(data.clone());
                if (data[0] != TdmpPacket.TDMP_VERSION || h.getInt(4) != TdmpPacket.TDMP_MAGIC_COOKIE
                        || data[3] != TdmpPacket.DIR.TDMP_DIR_REQUEST || !request.ResolvePacket()) {
                    continue;
                }
                TdmpPacket reply = answer(h.getShort(1), fields(data));
                if (reply != null) {
                    reply.setOpCode(h.getShort(1));
                    reply.setDir(TdmpPacket.DIR.TDMP_DIR_REPLY);
                    reply.setSerialNo(h.getInt(8));
                    reply.buildPacket();
                    if (reply.getResult() != 0) {
                        // buildPacket leaves the result byte 0: write it, then the checksum again
                        reply.getBytes()[18] = (byte) reply.getResult();
                        reply.zeroChecksum();
                        reply.fillChecksum();
                    }
                    out.write(reply.getBytes());
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // the server or a reboot closed the link
        }
    }

    /** The reply to one request, without its header; null where the device sends none. */
    TdmpPacket answer(short opCode, List<TdmpField> request) throws IOException {
        TdmpPacket reply = new TdmpPacket();
        switch (opCode) {
            case OPCODE.TDMP_OP_SYSTEMINFO_GET:
                add(reply, FIELD_TYPE.TDMP_TYPE_ADDRESS, addresses());
                add(reply, FIELD_TYPE.TDMP_TYPE_MAC, DeviceStandIn.hex(get("mac").replace("-", "")));
                addAll(reply, SYSTEM_INFO);
                break;
            case OPCODE.TDMP_OP_STATUSINFO_GET:
                addAll(reply, STATUS);
                break;
            case OPCODE.TDMP_OP_WIRELESSCONFIG_GET:
                addAll(reply, WIRELESS);
                break;
            case OPCODE.TDMP_OP_CHANNELLIST_GET:
                add(reply, FIELD_TYPE.TDMP_TYPE_CHANNEL_LIST, channels());
                break;
            case OPCODE.TDMP_OP_CONFIGVER_GET:
                addAll(reply, new short[] { FIELD_TYPE.TDMP_TYPE_CONFIG_VER });
                break;
            case OPCODE.TDMP_OP_WIRELESSCONFIG_SET:
            case OPCODE.TDMP_OP_SYSTEMINFO_SET:
                for (TdmpField f : request) {
                    set(f);
                }
                break;
            case OPCODE.TDMP_OP_FM_UPDATE_START:
                add(reply, FIELD_TYPE.TDMP_TYPE_FIRMWARE_FILE_NAME, FIRMWARE_PATH.getBytes(StandardCharsets.UTF_8));
                break;
            case OPCODE.TDMP_OP_FM_UPDATE_END:
                // a device set to refuse_firmware=true answers the end with an error, not upgraded
                if (Boolean.parseBoolean(get("refuse_firmware"))) {
                    reply.setResult((byte) 1);
                    break;
                }
                synchronized (state) {
                    state.setProperty("upgrade_count", String.valueOf(Integer.parseInt(get("upgrade_count")) + 1));
                }
                break;
            case OPCODE.TDMP_OP_REBOOT:
                device.reboot();
                return null;
            default:
                return null;
        }
        return reply;
    }

    private String get(String key) {
        synchronized (state) {
            return state.getProperty(key, "");
        }
    }

    /** Stores a field the device keeps; others are ignored. */
    private void set(TdmpField f) {
        String key = KEYS.get(f.getType());
        if (key == null) {
            return;
        }
        byte[] v = f.getValue();
        int width = WIDTHS.get(f.getType());
        String value = width == TEXT ? new String(v, StandardCharsets.UTF_8)
                : String.valueOf(width == 1 ? v[0] : width == 2 ? ByteBuffer.wrap(v).getShort() : ByteBuffer.wrap(v).getInt());
        synchronized (state) {
            state.setProperty(key, value);
        }
    }

    private void addAll(TdmpPacket reply, short[] types) {
        for (short type : types) {
            String value = get(KEYS.get(type));
            int width = WIDTHS.get(type);
            ByteBuffer b = ByteBuffer.allocate(width);
            if (width == 1) {
                b.put((byte) Integer.parseInt(value));
            } else if (width == 2) {
                b.putShort((short) Integer.parseInt(value));
            } else if (width == 4) {
                b.putInt(Integer.parseInt(value));
            }
            add(reply, type, width == TEXT ? value.getBytes(StandardCharsets.UTF_8) : b.array());
        }
    }

    private static void add(TdmpPacket packet, short type, byte[] value) {
        packet.addField(new TdmpField(type, (short) value.length, value));
    }

    /** The payload's fields, type (2 bytes), length (2 bytes) and value each. */
    static List<TdmpField> fields(byte[] data) {
        List<TdmpField> fields = new ArrayList<TdmpField>();
        ByteBuffer b = ByteBuffer.wrap(data, TdmpPacket.TDMP_HEADER_SIZE, data.length - TdmpPacket.TDMP_HEADER_SIZE);
        while (b.remaining() >= 4) {
            short type = b.getShort();
            byte[] value = new byte[Math.min(b.getShort() & 0xffff, b.remaining())];
            b.get(value);
            fields.add(new TdmpField(type, (short) value.length, value));
        }
        return fields;
    }

    /** The count, then one IPv4 entry (type 1, length 4) for each address of the device. */
    private static byte[] addresses() throws IOException {
        List<byte[]> found = new ArrayList<byte[]>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    found.add(a.getAddress());
                }
            }
        }
        ByteBuffer b = ByteBuffer.allocate(4 + 8 * found.size()).putInt(found.size());
        for (byte[] a : found) {
            b.putShort((short) 1).putShort((short) 4).put(a);
        }
        return b.array();
    }

    /** The count, then one entry (type 112) "freq,cwFlag,dfsFlag,maxTxPower" for each channel. */
    private byte[] channels() {
        String[] channels = get("channels").split(";");
        ByteBuffer b = ByteBuffer.allocate(1500).putInt(channels.length);
        for (String c : channels) {
            byte[] text = c.getBytes(StandardCharsets.UTF_8);
            b.putShort(FIELD_TYPE.TDMP_TYPE_CHANNEL_LIST_ITEM).putShort((short) text.length).put(text);
        }
        return Arrays.copyOf(b.array(), b.position());
    }
}
