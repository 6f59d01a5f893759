/*
 * Acts as the MINA handler for replies from TDMP devices. Each decoded TdmpPacket goes to
 * messageReceived, which drops it unless its serial number matches the one the caller last set.
 * tdmpProcPayload then splits the payload into type-length-value fields and builds a result object
 * that matches the opcode. TdmpProcField checks each field against a per-opcode whitelist and
 * decodes it into that object. The object is wrapped in a TdmpCmdMessage, posted to the notify or
 * post queue, and only after that is the ack flag raised. The serial number and the ack flag are
 * shared with other threads through synchronized accessors, and both queues must be injected
 * before any reply arrives.
 */
package com.jaltatia.hipap.server.tdmp.controller;

import com.jaltatia.hipap.server.db.model.DeviceWirelessTbl;
import com.jaltatia.hipap.server.db.model.UplinkType;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessageQueue;
import com.jaltatia.hipap.server.tdmp.TdmpHelper;
import com.jaltatia.hipap.server.tdmp.TdmpSyncAPIs;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpField;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpPacket;
import com.jaltatia.hipap.server.tdp.Convert;
import com.jaltatia.hipap.server.tdp.FormatTransfer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends IoHandlerAdapter, so any MINA callback not overridden here keeps the adapter's default
 * no-op behaviour. One instance holds one expected serial number and one ack flag, so it tracks
 * only one outstanding request at a time.
 */
public class TdmpHandlerAdapter extends IoHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(TdmpHandlerAdapter.class);

    /**
     * Serial number of the only reply this handler will accept. messageReceived drops every packet
     * whose serial differs. It starts at 0, so until setSerialNo is called only packets carrying
     * serial 0 get through.
     */
    private int serialNo = 0;
    /**
     * Set to true by messageReceived once a matching packet's payload has been parsed and posted.
     * Nothing in this class ever sets it back to false, so a caller waiting for the next reply has
     * to clear it with setAck(false) first.
     */
    private boolean ack = false;
    /**
     * Kept only for callers. This handler stores and returns the object through getAckLock and
     * setAckLock, and never synchronizes, waits or notifies on it.
     */
    private Object ackLock;

    /**
     * Receives the parsed replies for the get, set and reboot opcodes, wrapped in a TdmpCmdMessage
     * together with the mapped result code.
     */
    private TdmpCmdMessageQueue notifyQueue = null;
    /**
     * Receives the replies to the firmware-update start and end and to the config backup and
     * restore start opcodes. The payload objects in these messages also carry the result code.
     */
    private TdmpCmdMessageQueue postQueue = null;


    public TdmpCmdMessageQueue getNotifyQueue() {
        return notifyQueue;
    }

    public void setNotifyQueue(TdmpCmdMessageQueue notifyQueue) {
        this.notifyQueue = notifyQueue;
    }

    public TdmpCmdMessageQueue getPostQueue() {
        return postQueue;
    }

    public void setPostQueue(TdmpCmdMessageQueue postQueue) {
        this.postQueue = postQueue;
    }

    /**
     * Does nothing on purpose. Logging and all other per-session work happen in the later
     * callbacks.
     */
    @Override
    public void sessionCreated(IoSession session) throws Exception {

    }

    public void sessionOpened(IoSession session) throws Exception {
        logger.debug("session is Opened..." + session.getId());
    }

    public void sessionClosed(IoSession session) throws Exception {
        logger.debug("session is Closed..." + session.getId());

    }

    /**
     * Any exception MINA reports for a session ends that session. close(true) closes it at once
     * and does not wait for queued writes to flush, so a request still waiting to be written on
     * this session is lost.
     */
    public void exceptionCaught(IoSession session, Throwable cause)
            throws Exception {

        logger.debug("cause.getMessage()..." + cause.getMessage());
        session.close(true);
    }

    /**
     * Decodes exactly four bytes through FormatTransfer.ntohl. Any other length is logged and
     * returns 0, so a caller cannot tell a malformed field from a real zero. The SIGNAL and CCQ
     * cases check the length themselves for that reason.
     */
    private int TdmpProcPldInt(byte[] value) {
        if (value.length != 4) {
            logger.debug("Length is not 4!");
            return 0;
        }
        return FormatTransfer.ntohl(value);
    }

    /**
     * Decodes exactly two bytes through FormatTransfer.ntohs into a signed short, and any other
     * length returns 0. A decoded value above 32767 does not fit in a short and comes back
     * negative, which is why the length readers below reject len < 0.
     */
    private short TdmpProcPldShort(byte[] value) {
        if (value.length != 2) {
            logger.debug("Length is not 2!");
            return 0;
        }
        return FormatTransfer.ntohs(value);
    }

    /**
     * Accepts exactly four bytes and formats them with Convert.ipByteToStr. A wrong length returns
     * null. The address parser rejects any IPv4 entry whose len is not 4 before calling this, so
     * that null never reaches its list.
     */
    private String TdmpProcPldIPV4(byte[] value) {
        if (value.length != 4) {
            logger.debug("Length is not 4!");
            return null;
        }
        return Convert.ipByteToStr(value);
    }

    private String TdmpProcPldIPV6(byte[] value) {
        return "Not implet yet!";
    }

    /**
     * Returns only the first byte and ignores any further bytes; an empty value returns 0. Java
     * bytes are signed, so once callers widen the result to int, a payload byte 0xFF becomes -1
     * and 0x80 becomes -128.
     */
    private byte TdmpProcPldByte(byte[] value) {
        if (value.length < 1) {
            logger.debug("Length is 0!");
            return 0;
        }
        return value[0];
    }

    /**
     * Decodes the whole value as UTF-8. An empty value gives an empty string. The String
     * constructor replaces malformed byte sequences with the replacement character instead of
     * rejecting them, so this call never fails on bad text.
     */
    private String TdmpProcPldString(byte[] value) {
        return new String(value, Charset.forName("UTF-8"));
    }


    /**
     * Whitelist of the field types each reply opcode may carry, checked before any decoding.
     * Opcodes with no case here fall to the outer default and reject every field: the set, reboot
     * and end opcodes. Their replies therefore contribute only the result code. For example, a
     * CONFIG_VER field inside a STATUSINFO_GET reply returns false and is skipped.
     */
    private boolean checkValidPayloadType(int opCode, int type) {
        switch (opCode) {
            case TdmpPacket.OPCODE.TDMP_OP_SYSTEMINFO_GET:
                switch (type) {
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_INF_LIST:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_INF_NAME:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ADDRESS:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MAC:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_HOSTNAME:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_DEVICEID:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SOFTVER:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_PRODUCT:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MACHINE_CODE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_REGION_CODE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ESSID:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CPU_FREQ_MAX:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MEM_MAX:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MNGRPROTO:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MNGRPORT:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_LONGITUDE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_LATITUDE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_UPLINKTYPE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLS_MODE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_UPGRADE_COUNT:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ROOT_AP_ESSID:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_TMP_VERSION:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ROOT_AP_BSSID:
                        // system info
                        return true;
                    default:
                        return false;
                }
            // A config version reply may carry only the version string. Any other field in it is
            // rejected.
            case TdmpPacket.OPCODE.TDMP_OP_CONFIGVER_GET:
                switch (type) {
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CONFIG_VER:
                        return true;
                    default:
                        return false;
                }
            // The wireless config whitelist. Several of these types, such as SECURITY_STATE or
            // SECURITY_KEYARRAY, have no case in TdmpProcField, so they pass this check but are
            // then left undecoded.
            case TdmpPacket.OPCODE.TDMP_OP_WIRELESSCONFIG_GET:
                switch (type) {
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_AIRMAX:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CONTRY_CODE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_WIDTH:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_SHIFTING:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MODE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SWITCH_FREQ_SCAN_LIST:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ANTENNA_GAIN:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CABLE_LOSS:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_OUTPUT_POWER:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_AUTO_RATE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MX_TX_RATE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_AUTH_TYPE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_KEY_VALUE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SWITCH_TDP:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SWITCH_CDP:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_TYPE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_STATE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_VERSION:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_ENCRYPT:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_RADIUSIP:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_RADIUSPORT:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_KEYVALUE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_KEY_UPTIME:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_KEYFORMAT:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_KEYTYPE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_AUTHTYPE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_KEYINDEX:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_KEYARRAY:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_AP_ISOLATION:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_AUTO_DISTANCE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_DISTANCE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WIRELESS_TYPE:
                        return true;
                    default:
                        return false;
                }
            // Status replies carry counters and gauges, all of which TdmpProcField writes into a
            // MsgDeviceStatusInfo.
            case TdmpPacket.OPCODE.TDMP_OP_STATUSINFO_GET:
                switch (type) {
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_TX_RATE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_RX_RATE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CPU_FREQ_CUR:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MEM_FREE:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CLIENT_NUM:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLAN_TX_TOTAL:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLAN_RX_TOTAL:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SIGNAL:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CCQ:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLAN_TX_LATENCY:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLAN_RX_LATENCY:

                        return true;
                    default:
                        return false;
                }
            // A firmware-update start reply may carry a file name and a file size. TdmpProcField
            // has a case only for the file name, so a size field passes this check, falls to the
            // default branch there, and changes nothing.
            case TdmpPacket.OPCODE.TDMP_OP_FM_UPDATE_START:
                switch (type) {
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_FIRMWARE_FILE_NAME:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_FM_FILE_SIZE:
                        return true;
                    default:
                        return false;
                }
            // Backup start and restore start share one whitelist, and both fill a MsgConfigFile.
            // As with firmware, only the file name is decoded and the size passes through unused.
            case TdmpPacket.OPCODE.TDMP_OP_CFG_BACKUP_START:
            case TdmpPacket.OPCODE.TDMP_OP_CFG_RESTORE_START:
                switch (type) {
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_FILE_CONFIG:
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CFG_FILE_SIZE:
                        return true;
                    default:
                        return false;
                }
            // A channel list reply holds a single CHANNEL_LIST field, which contains every channel
            // entry nested inside it.
            case TdmpPacket.OPCODE.TDMP_OP_CHANNELLIST_GET:
                switch (type) {
                    case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_LIST:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Decodes one field into outObject, whose concrete type tdmpProcPayload chose from the opcode.
     * The whitelist runs first. Every type it allows for an opcode casts below to the object
     * created for that same opcode, so the casts match. Returns false only for a whitelist miss or
     * a structural length error. An allowed type without a case returns true and changes nothing.
     * NumberFormatException from numeric text is not caught here.
     */
    private boolean TdmpProcField(TdmpPacket tdmpPkt, TdmpField tdmpField, Object outObject) {
        int numValue = 0;
        String strValue = null;

        if (false == checkValidPayloadType(tdmpPkt.getOpCode(), tdmpField.getType())) {
            logger.error("The field type is not match the opcode!!!");
            logger.error("opcode is " + tdmpPkt.getOpCode());
            logger.error("type is " + tdmpField.getType());
            return false;
        }

        switch (tdmpField.getType()) {
            // Only the leading 4-byte count is decoded and logged. Nothing from this field is
            // stored on outObject.
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_INF_LIST:
                logger.debug("TDMP_TYPE_INF_LIST...");

                // 网口数目
                if (tdmpField.getValue().length < 4) {
                    logger.error("TDMP_TYPE_INF_LIST length error");
                    return false;
                }
                byte[] numBuf = new byte[4];
                // The first four bytes are copied out so TdmpProcPldInt sees exactly four, even
                // when more bytes follow. Passing the whole value would hit its length check and
                // yield 0.
                System.arraycopy(tdmpField.getValue(), 0, numBuf, 0, 4);
                numValue = TdmpProcPldInt(numBuf);
                for (int i = 0; i < numValue; i++) {
                    // 此处可以统计ETH网口信息
                }

                logger.debug("TDMP_TYPE_INF_LIST NUM= [" + numValue + "]");
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_INF_NAME:
                logger.debug("TDMP_TYPE_INF_NAME...");
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_INF_NAME = [" + strValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfo = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfo.setInfNameString(strValue);

                break;
            // Value layout: a 4-byte entry count, then that many entries, each a 2-byte type, a
            // 2-byte length and that many address bytes. For example, a count of 1 with one IPv4
            // entry takes 4 + 2 + 2 + 4 = 12 bytes. Any error returns false before setAddrList, so
            // a partly parsed list is never stored.
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ADDRESS:
                TdmpCmdMessage.MsgDeviceSysInfo sysInfoMsg = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;

                List<String> addrList = new ArrayList<String>();
                logger.debug("TDMP_TYPE_ADDRESS...");

                int curPos = 0;

                int type = 0;
                int len = 0;
                String strIPAddr = null;

                if (tdmpField.getValue().length < 4) {
                    logger.error("TDMP_TYPE_ADDRESS length error");
                    return false;
                }
                byte[] numBuf1 = new byte[4];
                System.arraycopy(tdmpField.getValue(), 0, numBuf1, 0, 4);

                // curPos tracks the read position inside this field's value, not inside the
                // packet. It starts past the 4-byte count.
                numValue = TdmpProcPldInt(numBuf1);
                curPos += 4;

                logger.debug("TDMP_TYPE_ADDRESS NUM = [" + numValue + "]");
                // One 2-byte buffer is reused for both the type and the length of every entry.
                // Each copy fully overwrites it before it is decoded.
                byte[] shortBuf = new byte[2];

                for (int i = 0; i < numValue; i++) {
                    // Both 2-byte halves of the entry header must fit in the remaining bytes
                    // before the two copies below. Otherwise System.arraycopy would throw instead
                    // of this method returning false.
                    if (tdmpField.getValue().length - curPos < 4) {
                        logger.error("TDMP_TYPE_ADDRESS entry header out of range");
                        return false;
                    }
                    // 1.get type
                    System.arraycopy(tdmpField.getValue(), curPos, shortBuf, 0, 2);
                    type = TdmpProcPldShort(shortBuf);
                    curPos += 2;
                    // 2.get len
                    System.arraycopy(tdmpField.getValue(), curPos, shortBuf, 0, 2);
                    len = TdmpProcPldShort(shortBuf);
                    curPos += 2;
                    // len is checked against the bytes left after the header, so an entry can
                    // never read past the end of the field. A negative len here comes from a
                    // decoded value above 32767.
                    if (len < 0 || len > tdmpField.getValue().length - curPos) {
                        logger.error("TDMP_TYPE_ADDRESS entry length error: " + len);
                        return false;
                    }
                    switch (type) {
                        case TdmpPacket.ADDRESS_TYPE.TDMP_ADDRESS_TYPE_IPV4:
                            // An IPv4 entry must be exactly four bytes. This check also keeps
                            // TdmpProcPldIPV4 from returning null into the address list.
                            if (len != 4) {
                                logger.error("IPV4 Len error");
                                return false;
                            }

                            byte[] ipByte1 = new byte[len];
                            System.arraycopy(tdmpField.getValue(), curPos, ipByte1, 0, len);
                            curPos += len;

                            strIPAddr = TdmpProcPldIPV4(ipByte1);
                            addrList.add(strIPAddr);
                            break;
                        case TdmpPacket.ADDRESS_TYPE.TDMP_ADDRESS_TYPE_IPV6:
                            byte[] ipByte2 = new byte[len];
                            // The entry's bytes are stepped over without being copied, which keeps
                            // curPos on the next entry header so the following entries still
                            // parse.
                            curPos += len;
                            strIPAddr = TdmpProcPldIPV6(ipByte2);
                            addrList.add(strIPAddr);
                            break;
                        default:
                            logger.error("Unknow address type: " + type);
                            return false;

                    }

                }
                // The list is stored only after every entry has parsed. The hex dump below uses
                // getPayloadLen, which tdmpProcPayload set equal to the length of this value
                // array.
                sysInfoMsg.setAddrList(addrList);
                logger.debug("TDMP_TYPE_ADDRESS ALL IN BYTES = [" + Convert.bytesToHexStringByLen(tdmpField.getValue(), tdmpField.getPayloadLen()) + "]");
                for (int i = 0; i < addrList.size(); i++) {
                    logger.debug("Address[" + i + "] = [" + addrList.get(i) + "]");
                }

                break;
            // Each byte is turned into hex by Convert.byteToHexString and upper-cased with
            // Locale.ROOT, so the result does not depend on the server's default locale. The
            // groups are joined with '-' between bytes. The length is not checked: six bytes give
            // six groups, and an empty value stores an empty string.
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MAC:
                logger.debug("TDMP_TYPE_MAC...");

                StringBuilder stringBuilder = new StringBuilder("");

                byte[] macBuf = tdmpField.getValue();

                for (int i = 0; i < macBuf.length; i++) {
                    if (i > 0) {
                        stringBuilder.append("-");
                    }
                    strValue = Convert.byteToHexString(macBuf[i]).toUpperCase(Locale.ROOT);
                    stringBuilder.append(strValue);
                }
                strValue = stringBuilder.toString();

                logger.debug("TDMP_TYPE_MAC = [" + strValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoMsgMac = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoMsgMac.setMacString(strValue);

                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_HOSTNAME:
                logger.debug("TDMP_TYPE_HOSTNAME...");
                // This case and the string cases after it (device id, software version, product,
                // machine code, region code, ESSID) copy the UTF-8 text unchanged into their
                // setters. An empty payload stores an empty string.
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_HOSTNAME = [" + strValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoMsgHostname = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoMsgHostname.setHostnameString(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_DEVICEID:
                logger.debug("TDMP_TYPE_DEVICEID...");
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_DEVICEID = [" + strValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoDeviceid = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoDeviceid.setDeviceIdString(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SOFTVER:
                logger.debug("TDMP_TYPE_SOFTVER...");
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_SOFTVER = [" + strValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoSoftver = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoSoftver.setSoftVerString(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_PRODUCT:
                logger.debug("TDMP_TYPE_PRODUCT...");
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_PRODUCT = [" + strValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoProduct = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoProduct.setProductString(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MACHINE_CODE:
                logger.debug("TDMP_TYPE_MACHINE_CODE...");
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_MACHINE_CODE = [" + strValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoMachMachine = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoMachMachine.setMachineCode(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_REGION_CODE:
                logger.debug("TDMP_TYPE_REGION_CODE...");
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_REGION_CODE = [" + strValue + "]");
                TdmpCmdMessage.MsgDeviceSysInfo sysInfoRegCode = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoRegCode.setRegionCode(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ESSID:
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_ESSID = [" + strValue + "]");
                TdmpCmdMessage.MsgDeviceSysInfo sysInfoMessageEssid = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoMessageEssid.setEssidString(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CPU_FREQ_MAX:
                // 4-byte numeric fields like this one go through TdmpProcPldInt, so a payload of
                // any other width is stored as 0 rather than rejected.
                numValue = TdmpProcPldInt(tdmpField.getValue());

                logger.debug("TDMP_TYPE_CPU_FREQ_MAX = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoCPU = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoCPU.setCpuFreqMax(numValue);

                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MEM_MAX:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_MEM_MAX = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoMemMax = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoMemMax.setMemMax(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MNGRPROTO:
                // A single signed byte widened to int, so a protocol byte of 0xFF is stored as -1.
                // An empty payload stores 0.
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_MNGR_PROTO = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoProto = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoProto.setMngrProto(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MNGRPORT:
                // The port is read as a signed short and widened to int. A port above 32767 is
                // therefore stored as a negative number; for example, the 16 bits of 65535 become
                // -1. A payload that is not exactly two bytes stores 0.
                numValue = TdmpProcPldShort(tdmpField.getValue());
                logger.debug("TDMP_TYPE_MNGR_PORT = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoMngrPort = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoMngrPort.setMngrPort(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_TX_RATE:
                // Transmit and receive rates are plain 4-byte integers, stored unscaled.
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_TX_RATE = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceStatusInfo statusInfoTxRate = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                statusInfoTxRate.setTxRate(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_RX_RATE:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_RX_RATE = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceStatusInfo statusInfoRxRate = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                statusInfoRxRate.setRxRate(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CPU_FREQ_CUR:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CPU_FREQ_CUR = [" + numValue + "]");
                // value*10000
                TdmpCmdMessage.MsgDeviceStatusInfo statusInfoCUR_FREQ = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                // Dividing by 10000.00 is done in double arithmetic, turning the scaled integer
                // back into a fraction. For example, 2550 becomes 0.255; integer division would
                // have truncated it to 0. A wrong-length payload stores 0.0.
                double percent = numValue / 10000.00;
                statusInfoCUR_FREQ.setCpuFreqCur(percent);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MEM_FREE:
                // value*10000
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_MEM_FREE = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceStatusInfo statusInfoMEM = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;

                // Same scaling as CPU frequency: 7500 becomes 0.75 and 10000 becomes 1.0.
                double percentMem = numValue / 10000.00;
                statusInfoMEM.setMemFree(percentMem);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CLIENT_NUM:
                // The client count is stored as decoded, with no scaling.
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CLIENT_NUM = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceStatusInfo statusInfoCLIENT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                statusInfoCLIENT.setClientNum(numValue);

                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLAN_TX_TOTAL:
                // The total arrives as text of the form unit:number. The number is converted to
                // bytes using powers of 1024 and then rounded up. For example, "KB:1.5" gives 1.5
                // × 1024 = 1536.0, and "MB:0.5" gives 524288.0.
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_WLAN_TX_TOTAL = [" + strValue + "]");

                double wlanTotal = 0L;
                // split(":") drops trailing empty parts, so "KB:" yields one element and takes the
                // error branch. "a:b:c" yields three elements and does the same.
                String[] strMembers = strValue.split(":");

                if (strMembers.length == 2) {
                    // Double.parseDouble throws NumberFormatException on text that is not a
                    // number. That exception leaves this method and tdmpProcPayload and is caught
                    // in messageReceived, so nothing is posted for the packet.
                    wlanTotal = Double.parseDouble(strMembers[1]);

                    TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_TOTAL = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;

                    // Each recognised unit sets the unit to 0, because the total is converted to
                    // bytes below. An unrecognised unit leaves the number unscaled, but it is
                    // still rounded up and stored.
                    if (strMembers[0].compareTo("B") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                    } else if (strMembers[0].compareTo("KB") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                        wlanTotal = wlanTotal * 1024;
                    } else if (strMembers[0].compareTo("MB") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                        wlanTotal = wlanTotal * 1024 * 1024;
                    } else if (strMembers[0].compareTo("GB") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                        wlanTotal = wlanTotal * 1024 * 1024 * 1024;
                    } else if (strMembers[0].compareTo("TB") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                        wlanTotal = wlanTotal * 1024 * 1024 * 1024 * 1024;
                    }

                    // Math.ceil rounds fractional byte counts up. For example, "KB:0.001" gives
                    // 1.024 and is stored as 2.0.
                    wlanTotal = Math.ceil(wlanTotal);
                    statusInfoWLAN_TX_TOTAL.setWlanTxTotal(wlanTotal);
                } else {
                    logger.error("Error length!");
                }
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLAN_RX_TOTAL:
                strValue = TdmpProcPldString(tdmpField.getValue());
                // wlanTotal and strMembers are declared in the TX case above. Switch cases share
                // one scope, so this case reuses those names and must assign them before use. The
                // parsing then matches TX exactly, but the result goes to setWlanRxTotal.
                wlanTotal = 0;
                strMembers = strValue.split(":");

                if (strMembers.length == 2) {
                    wlanTotal = Double.parseDouble(strMembers[1]);

                    TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_TOTAL = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;

                    if (strMembers[0].compareTo("B") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                    } else if (strMembers[0].compareTo("KB") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                        wlanTotal = wlanTotal * 1024;
                    } else if (strMembers[0].compareTo("MB") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                        wlanTotal = wlanTotal * 1024 * 1024;
                    } else if (strMembers[0].compareTo("GB") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                        wlanTotal = wlanTotal * 1024 * 1024 * 1024;
                    } else if (strMembers[0].compareTo("TB") == 0) {
                        TdmpCmdMessage.MsgDeviceStatusInfo statusInfoWLAN_TX_UNT = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                        statusInfoWLAN_TX_UNT.setTxUnit(0);
                        wlanTotal = wlanTotal * 1024 * 1024 * 1024 * 1024;
                    }

                    wlanTotal = Math.ceil(wlanTotal);
                    statusInfoWLAN_TX_TOTAL.setWlanRxTotal(wlanTotal);
                } else {
                    logger.error("Error length!");
                }
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SIGNAL:
                // A payload that is not exactly four bytes is stored as -1 instead of the 0 that
                // TdmpProcPldInt would return. This keeps a malformed reading distinct from a
                // genuine signal value of 0.
                if (tdmpField.getPayloadLen() != 4) {
                    logger.debug("TDMP_TYPE_SIGNAL length error: " + tdmpField.getPayloadLen());
                    logger.debug("TDMP_TYPE_SIGNAL set default value!");
                    numValue = -1;
                } else {
                    numValue = TdmpProcPldInt(tdmpField.getValue());

                }
                logger.debug("TDMP_TYPE_SIGNAL = [" + numValue + "]");
                TdmpCmdMessage.MsgDeviceStatusInfo statusInfoSIGNAL = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                statusInfoSIGNAL.setSignal(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CCQ:
                // Same rule as SIGNAL: a wrong length gives -1 instead of 0.
                if (tdmpField.getPayloadLen() != 4) {
                    logger.debug("TDMP_TYPE_CCQ length error: " + tdmpField.getPayloadLen());
                    logger.debug("TDMP_TYPE_CCQ set default value!");
                    numValue = -1;
                } else {
                    numValue = TdmpProcPldInt(tdmpField.getValue());
                }

                logger.debug("TDMP_TYPE_CCQ = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceStatusInfo statusInfoCCQ = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                statusInfoCCQ.setCcq(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLAN_TX_LATENCY:
                // Latencies are 4-byte integers stored as decoded. A wrong length gives 0, unlike
                // SIGNAL and CCQ.
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_WLAN_TX_LATENCY = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceStatusInfo statusInfoLatencyTx = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                statusInfoLatencyTx.setWlanTxLatency(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLAN_RX_LATENCY:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_WLAN_RX_LATENCY = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceStatusInfo statusInfoLatencyRx = (TdmpCmdMessage.MsgDeviceStatusInfo) outObject;
                statusInfoLatencyRx.setWlanRxLatency(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_AIRMAX:
                // A single byte, stored through setSwtichTdma.
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_AIRMAX = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg.setSwtichTdma(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CONTRY_CODE:
                // Country code, channel width and channel shifting are 4-byte integers. A wrong
                // length stores 0.
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CONTRY_CODE = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg2 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg2.setCountryCode(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_WIDTH:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CHANNEL_WIDTH = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg3 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg3.setChannelWidth(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_SHIFTING:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CHANNEL_SHIFTING = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg4 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg4.setChannelShifting(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MODE:
                // Mode and frequency-scan switch are single signed bytes.
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_MODE = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg5 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg5.setMode(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SWITCH_FREQ_SCAN_LIST:
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_SWITCH_FREQ_SCAN_LIST = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfgSCAN = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfgSCAN.setSwitchFreqScan(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ANTENNA_GAIN:
                // Antenna gain, cable loss, output power and maximum rate are 4-byte integers
                // taken as they are.
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_ANTENNA_GAIN = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg7 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg7.setAntennaGain(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CABLE_LOSS:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CABLE_LOSS = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg8 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg8.setCableLoss(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_OUTPUT_POWER:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_OUTPUT_POWER = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg9 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg9.setOutputPower(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_MX_TX_RATE:
                // 最大传输速率设置
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_MX_TX_RATE = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg10 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg10.setMxTxRate(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY:
                // Security level and auth type are 4-byte integers taken as they are.
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CHANNEL_SHIFTING = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg11 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg11.setSecurityLevel(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_AUTH_TYPE:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CHANNEL_SHIFTING = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg12 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg12.setAuthType(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_KEY_VALUE:
                // The key is decoded as UTF-8 and stored as text. An empty payload stores an empty
                // string.
                strValue = TdmpProcPldString(tdmpField.getValue());
                // the wireless key itself is kept out of the log
                logger.debug("TDMP_TYPE_KEY_VALUE received, length = [" + strValue.length() + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg13 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg13.setKeyValue(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SWITCH_TDP:
                // The TDP and CDP switches are single bytes. An empty payload stores 0.
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_SWITCH_FREQ_SCAN_LIST = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfgTDP = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfgTDP.setSwitchTdp(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SWITCH_CDP:
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_SWITCH_FREQ_SCAN_LIST = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfgCDP = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfgCDP.setSwitchCdp(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_REBOOT_PARAM:
                logger.error("!!!!!!!!!!!!should not return reboot param!!!!!!!!!!!!!!!");
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_FIRMWARE_FILE_NAME:
                // The firmware file name is stored on the MsgFmupParam that is posted to
                // postQueue.
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_FIRMWARE_FILE_NAME = [" + strValue + "]");

                TdmpCmdMessage.MsgFmupParam fmupParam = (TdmpCmdMessage.MsgFmupParam) outObject;
                fmupParam.setFileNameString(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_FILE_CONFIG:
                // The config file name is stored on the MsgConfigFile shared by backup start and
                // restore start.
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_FILE_CONFIG = [" + strValue + "]");

                TdmpCmdMessage.MsgConfigFile configFile = (TdmpCmdMessage.MsgConfigFile) outObject;
                configFile.setFileNameString(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CONFIG_VER:
                // The version stays as UTF-8 text with no parsing.
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CONFIG_VER = [" + strValue + "]");

                TdmpCmdMessage.MsgConfigVer configVer = (TdmpCmdMessage.MsgConfigVer) outObject;
                configVer.setVersion(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_TYPE:
                // Security type and encryption are each read from the first byte only.
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_SECURITY_TYPE = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg14 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg14.setSecurityType(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY_ENCRYPT:
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_SECURITY_ENCRYPT = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg15 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg15.setSecurityEncrypt(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_LONGITUDE:
                // Coordinates stay as text. An empty payload is replaced with "0.0", so the stored
                // value is never empty. Non-numeric text passes through unchanged.
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_LONGITUDE = [" + strValue + "]");

                if (strValue.isEmpty()) {
                    strValue = "0.0";
                }
                TdmpCmdMessage.MsgDeviceSysInfo sysInfoLong = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoLong.setLongitude(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_LATITUDE:
                // Same empty-string rule as longitude.
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_LATITUDE = [" + strValue + "]");

                if (strValue.isEmpty()) {
                    strValue = "0.0";
                }
                TdmpCmdMessage.MsgDeviceSysInfo sysInfoLain = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoLain.setLatitude(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_UPLINKTYPE:
                // Only a byte value of 1 maps to WIRED. Every other value maps to WIRELESS,
                // including 0 and an empty payload, which TdmpProcPldByte also turns into 0. The
                // initial WIRED value is always overwritten.
                UplinkType uType = UplinkType.WIRED;
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_UPLINKTYPE = [" + numValue + "]");
                if (numValue == 1) {
                    uType = UplinkType.WIRED;
                } else {
                    uType = UplinkType.WIRELESS;
                }
                TdmpCmdMessage.MsgDeviceSysInfo sysInfoType = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoType.setUpLinkType(uType);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WLS_MODE:
                // The wireless mode is a single signed byte stored as an int.
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_WLS_MODE = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoModel = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoModel.setWlsMode(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_UPGRADE_COUNT:
                // The upgrade count is a 4-byte integer. A wrong length stores 0.
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_UPGRADE_COUNT = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoCount = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoCount.setUpgradeCnt(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ROOT_AP_ESSID:
                // The root AP ESSID and BSSID are stored as UTF-8 text. Unlike MAC, the BSSID is
                // not formatted from raw bytes.
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_ROOT_AP_ESSID = [" + strValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoEssid = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoEssid.setRootAPEssidString(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_ROOT_AP_BSSID:
                strValue = TdmpProcPldString(tdmpField.getValue());
                logger.debug("TDMP_TYPE_ROOT_AP_BSSID = [" + strValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo sysInfoBssid = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                sysInfoBssid.setRootAPBssidString(strValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_TMP_VERSION:
                // The value came from a single byte, so the cast back to byte restores it exactly,
                // including negative values.
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_TMP_VERSION = [" + numValue + "]");

                TdmpCmdMessage.MsgDeviceSysInfo version = (TdmpCmdMessage.MsgDeviceSysInfo) outObject;
                version.setTmpVersion((byte) numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_AP_ISOLATION:
                // AP isolation and auto distance are single bytes. Distance and channel below are
                // 4-byte integers.
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_AP_ISOLATION = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig apIsolation = (TdmpCmdMessage.MsgConfig) outObject;
                apIsolation.setApIsolation(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_AUTO_DISTANCE:
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_AUTO_DISTANCE = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig autoDistance = (TdmpCmdMessage.MsgConfig) outObject;
                autoDistance.setAutoDistance(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_DISTANCE:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_DISTANCE = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig distance = (TdmpCmdMessage.MsgConfig) outObject;
                distance.setDistance(numValue);
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL:
                numValue = TdmpProcPldInt(tdmpField.getValue());
                logger.debug("TDMP_TYPE_CHANNEL = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessChannel = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessChannel.setChannel(numValue);
                break;
            // Layout: a 4-byte count, then entries of a 2-byte type. An entry of type
            // CHANNEL_LIST_ITEM adds a 2-byte length and a comma-separated text record. For
            // example, "5180,1,0,23" yields frequency 5180, channel width flag 1, DFS flag 0 and
            // max transmit power 23.
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_LIST:

                // This unchecked cast matches because CHANNEL_LIST is whitelisted only for
                // CHANNELLIST_GET, and tdmpProcPayload creates a LinkedList for that opcode.
                List<DeviceWirelessTbl> wirelessTblList = (List<DeviceWirelessTbl>) outObject;

                int curPos11 = 0;
                int cnt = 0;
                int type11 = 0;
                int len11 = 0;

                byte[] numBuf11 = new byte[4];
                byte[] shortBuf11 = new byte[2];
                byte[] longBuf11;
                String str;

                byte[] data = tdmpField.getValue();

                // An empty value adds no rows. The empty list is still posted as the reply.
                if (data.length > 0) {
                    if (data.length < 4) {
                        logger.error("Wireless channel list length error");
                        return false;
                    }
                    System.arraycopy(tdmpField.getValue(), curPos11, numBuf11, 0, 4);
                    // The count is copied into its own 4-byte buffer so TdmpProcPldInt accepts it
                    // however long the field is.
                    cnt = TdmpProcPldInt(numBuf11);
                    curPos11 += 4;

                    for (int i = 0; i < cnt; i++) {
                        // A new row is made for each entry, but only entries of type
                        // CHANNEL_LIST_ITEM are added to the list.
                        DeviceWirelessTbl deviceWirelessTbl = new DeviceWirelessTbl();

                        // type
                        if (data.length - curPos11 < 2) {
                            logger.error("Wireless channel entry type out of range");
                            return false;
                        }
                        System.arraycopy(tdmpField.getValue(), curPos11, shortBuf11, 0, 2);
                        type11 = TdmpProcPldShort(shortBuf11);
                        curPos11 += 2;


                        switch (type11) {
                            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_LIST_ITEM:
                                // length
                                if (data.length - curPos11 < 2) {
                                    logger.error("Wireless channel entry length out of range");
                                    return false;
                                }
                                System.arraycopy(tdmpField.getValue(), curPos11, shortBuf11, 0, 2);
                                len11 = TdmpProcPldShort(shortBuf11);
                                curPos11 += 2;
                                // The declared length must fit in the bytes remaining after the
                                // header, so one entry cannot read into the next field. A negative
                                // value comes from a decoded length above 32767.
                                if (len11 < 0 || len11 > data.length - curPos11) {
                                    logger.error("Wireless channel entry length error: " + len11);
                                    return false;
                                }

                                longBuf11 = new byte[len11];
                                System.arraycopy(tdmpField.getValue(), curPos11, longBuf11, 0, len11);
                                curPos11 += len11;

                                str = TdmpProcPldString(longBuf11);

                                // Integer.valueOf throws NumberFormatException on an empty or
                                // non-numeric part, such as "5180,,0". That exception is caught in
                                // messageReceived, and the whole reply is then dropped.
                                String[] res = str.split(",");
                                for (int j = 0; j < res.length; j++) {
                                    switch (j) {
                                        case 0:
                                            deviceWirelessTbl.setFrequency(Integer.valueOf(res[j]));
                                            break;
                                        case 1:
                                            deviceWirelessTbl.setChannelWidthFlag(Integer.valueOf(res[j]));
                                            break;
                                        case 2:
                                            deviceWirelessTbl.setDFSFlag(Integer.valueOf(res[j]));
                                            break;
                                        case 3:
                                            deviceWirelessTbl.setMaxTxPower(Integer.valueOf(res[j]));
                                            break;
                                        // Parts after the fourth are printed to standard output
                                        // and ignored. Missing trailing parts leave those row
                                        // fields unset here.
                                        default:
                                            System.out.println("Do not support:" + j + "th data");
                                            break;
                                    }
                                }
                                // Rows are appended in the order the entries appear in the
                                // payload.
                                wirelessTblList.add(deviceWirelessTbl);

                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case TdmpPacket.FIELD_TYPE.TDMP_TYPE_WIRELESS_TYPE:
                // The wireless type is a single byte stored as an int.
                numValue = TdmpProcPldByte(tdmpField.getValue());
                logger.debug("TDMP_TYPE_WIRELESS_TYPE = [" + numValue + "]");

                TdmpCmdMessage.MsgConfig wirelessCfg6 = (TdmpCmdMessage.MsgConfig) outObject;
                wirelessCfg6.setWirelessType(numValue);
                break;
            // Whitelisted types without a case of their own end here. The method returns true, and
            // outObject is unchanged.
            default:
                break;
        }
        return true;
    }

    /**
     * Works in three passes. First it splits the bytes after the header into fields appended to
     * tdmpPkt. Next it creates the result object for the opcode and maps the result code. Then it
     * decodes each field and posts one TdmpCmdMessage. It returns false only when a field's length
     * overruns totalLen, before any decoding or posting. Otherwise it returns true, even if
     * individual fields fail or a post is interrupted, so messageReceived still raises ack.
     */
    private boolean tdmpProcPayload(IoSession session, TdmpPacket tdmpPkt) {
        // Offsets index the whole packet buffer, so parsing starts just past the fixed header.
        int curPos = TdmpPacket.getHeaderSize();
        byte[] pktBuf = tdmpPkt.getBytes();
        short type = 0;

        // totalLen bounds the field scan. It is the limit that each field's declared length is
        // checked against.
        int totalLen = tdmpPkt.getTotalLen();

        short typepldLen = 0;
        byte[] shortBuf = new byte[2];
        byte[] bufValue = new byte[0];

        TdmpField tdmpField = null;
        // Each field is a 2-byte type, a 2-byte length, and that many value bytes. For example,
        // with header size H and totalLen H + 10, one 6-byte field uses 2 + 2 + 6 bytes and ends
        // the loop exactly at totalLen.
        while (curPos < totalLen) {
            tdmpField = new TdmpField();
            // 1. Get type
            System.arraycopy(pktBuf, curPos, shortBuf, 0, 2);
            type = TdmpProcPldShort(shortBuf);
            tdmpField.setType(type);
            curPos += 2;
            logger.debug("type ：" + type);

            // 2.Get paylaod len
            System.arraycopy(pktBuf, curPos, shortBuf, 0, 2);
            typepldLen = TdmpProcPldShort(shortBuf);
            curPos += 2;
            // The value must fit in what remains before totalLen. Otherwise the whole packet is
            // rejected: nothing is posted and ack stays unchanged. A negative length comes from a
            // decoded value above 32767.
            if (typepldLen < 0 || typepldLen > (totalLen - curPos)) {
                // Len error, just discard it
                logger.error("type ：" + type);
                logger.error("typepldLen ：" + typepldLen);
                logger.error("curPos ：" + curPos + ", totalLen = " + totalLen);
                logger.error("type length is too large: " + typepldLen);
                return false;
            }

            tdmpField.setPayloadLen(typepldLen);
            logger.debug("typepldLen ：" + typepldLen);

            // 3.Get value
            bufValue = new byte[typepldLen];
            System.arraycopy(pktBuf, curPos, bufValue, 0, typepldLen);
            tdmpField.setValue(bufValue);

            curPos += typepldLen;
            // Fields are appended in wire order. The decode loop below walks them in that same
            // order, so a repeated type overwrites the value set earlier.
            tdmpPkt.addField(tdmpField);

            logger.debug("Value = [" + Convert.bytesToHexString(bufValue) + "]");
        }

        // outObject stays null for opcodes with no case below, such as the set and reboot replies.
        // No cast is reached for them, because the whitelist rejects all their fields first.
        Object outObject = null;
        // One message is built per packet. The payload objects are inner instances created with
        // msg.new, so each is tied to this msg.
        TdmpCmdMessage msg = new TdmpCmdMessage();
        int iResult = 0;

        // 生成消息实体
        switch (tdmpPkt.getOpCode()) {
            case TdmpPacket.OPCODE.TDMP_OP_SYSTEMINFO_GET:
                TdmpCmdMessage.MsgDeviceSysInfo sysInfo = msg.new MsgDeviceSysInfo();
                outObject = sysInfo;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_WIRELESSCONFIG_GET:
                TdmpCmdMessage.MsgConfig wlsConfig = msg.new MsgConfig();
                outObject = wlsConfig;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_CONFIGVER_GET:
                TdmpCmdMessage.MsgConfigVer configVer = msg.new MsgConfigVer();
                outObject = configVer;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_STATUSINFO_GET:
                TdmpCmdMessage.MsgDeviceStatusInfo statusInfo = msg.new MsgDeviceStatusInfo();
                logger.debug("TDMP_OP_STATUSINFO_GET");
                outObject = statusInfo;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_FM_UPDATE_START:
                TdmpCmdMessage.MsgFmupParam fmupParam = msg.new MsgFmupParam();
                outObject = fmupParam;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_FM_UPDATE_END:
                // The end replies get an empty MsgResult. No field is whitelisted for them, so
                // only the result code is filled in later.
                TdmpCmdMessage.MsgResult msgResult = msg.new MsgResult();
                outObject = msgResult;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_CFG_BACKUP_START:
                TdmpCmdMessage.MsgConfigFile configFile = msg.new MsgConfigFile();
                outObject = configFile;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_CFG_BACKUP_END:
                TdmpCmdMessage.MsgResult msgResult2 = msg.new MsgResult();
                outObject = msgResult2;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_CFG_RESTORE_START:
                TdmpCmdMessage.MsgConfigFile configFile2 = msg.new MsgConfigFile();
                outObject = configFile2;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_CFG_RESTORE_END:
                TdmpCmdMessage.MsgResult msgResult3 = msg.new MsgResult();
                outObject = msgResult3;
                break;
            case TdmpPacket.OPCODE.TDMP_OP_CHANNELLIST_GET:
                List<DeviceWirelessTbl> wirelessTblList = new LinkedList<DeviceWirelessTbl>();
                outObject = wirelessTblList;
                break;
            default:
                break;
        }

        // Only TDMP_RST_SUCCESS maps to 0. TDMP_RST_FAILED and any unknown code both map to -1.
        switch (tdmpPkt.getResult()) {
            case TdmpPacket.ERRNO.TDMP_RST_SUCCESS:
                iResult = 0;
                break;
            case TdmpPacket.ERRNO.TDMP_RST_FAILED:
                iResult = -1;
                break;
            default:
                iResult = -1;
                break;
        }

        // A field that fails is logged and skipped, and the rest are still decoded. The posted
        // object can therefore be partly filled.
        for (int index = 0; index < tdmpPkt.getFieldCnt(); index++) {
            tdmpField = tdmpPkt.getField(index);

            logger.debug("-----start-----");
            logger.debug("Proc field ok: type = [" + tdmpField.getType() + "]"
                    + ", length = [" + tdmpField.getPayloadLen() + "]"
                    + ", payload = [" + Convert.bytesToHexString(tdmpField.getValue()) + "]");

            if (false == TdmpProcField(tdmpPkt, tdmpField, outObject)) {
                logger.error("TdmpProcField failed");
            } else {
                logger.debug("TdmpProcField successfully!");
            }

        }
        // Opcodes 6, 7, 8 and 10 post to postQueue and the rest to notifyQueue. Both queues start
        // null and must be set before such replies arrive, or the post throws and the packet is
        // dropped in messageReceived. Opcodes 9 and 11 only log.
        switch (tdmpPkt.getOpCode()) {
            // The system-info object goes to notifyQueue under the sysinfo message id, together
            // with the mapped result.
            case TdmpPacket.OPCODE.TDMP_OP_SYSTEMINFO_GET:
                // 发送信号量
                try {
                    logger.debug("Post the system info to the caller!");
                    msg.setMsgId(TdmpHelper.MSG_ID_USR_SYSINFO_GET);
                    msg.setResult(iResult);
                    msg.setMsgObj(outObject);
                    // If PostMessage is interrupted, the message is not queued. The stack trace is
                    // printed and the method still returns true, so ack is raised anyway.
                    notifyQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case TdmpPacket.OPCODE.TDMP_OP_CONFIGVER_GET:
                logger.debug("TDMP_OP_CONFIGVER_GET!");
                try {
                    msg.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_VER_GET);
                    msg.setResult(iResult);
                    msg.setMsgObj(outObject);
                    notifyQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            case TdmpPacket.OPCODE.TDMP_OP_WIRELESSCONFIG_GET:
                logger.debug("Wireless config get!");
                try {
                    // 发送信号量
                    msg.setMsgId(TdmpHelper.MSG_ID_USR_WIRELESS_CFG_GET);
                    msg.setMsgObj(outObject);
                    msg.setResult(iResult);
                    notifyQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            // Set replies carry no decoded object: only the id and result code are posted, and the
            // object is explicitly null.
            case TdmpPacket.OPCODE.TDMP_OP_WIRELESSCONFIG_SET:
                logger.debug("Wireless config Set!");
                try {
                    // 发送信号量
                    msg.setMsgId(TdmpHelper.MSG_ID_USR_WIRELESS_CFG_SET);
                    msg.setResult(iResult);
                    msg.setMsgObj(null);
                    notifyQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            case TdmpPacket.OPCODE.TDMP_OP_STATUSINFO_GET:
                try {
                    logger.debug("MSG_ID_USR_STATUSINFO_GET");
                    msg.setMsgId(TdmpHelper.MSG_ID_USR_STATUSINFO_GET);
                    msg.setResult(iResult);
                    msg.setMsgObj(outObject);
                    // 发送信号量
                    TdmpSyncAPIs.printStatusInfo((TdmpCmdMessage.MsgDeviceStatusInfo) outObject);
                    notifyQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            case TdmpPacket.OPCODE.TDMP_OP_CHANNELLIST_GET:
                logger.debug("Wireless channel list get!");
                try {
                    // 发送信号量
                    msg.setMsgId(TdmpHelper.MSG_ID_USR_WIRELESS_TBL_GET);
                    msg.setMsgObj(outObject);
                    msg.setResult(iResult);
                    notifyQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            // A reboot reply is posted with a null object. Only the result code tells the waiter
            // whether the reboot was accepted.
            case TdmpPacket.OPCODE.TDMP_OP_REBOOT:
                logger.debug("Reboot op!");
                try {
                    msg.setMsgId(TdmpHelper.MSG_ID_USR_REBOOT);
                    msg.setResult(iResult);
                    msg.setMsgObj(null);
                    notifyQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            case TdmpPacket.OPCODE.TDMP_OP_SYSTEMINFO_SET:
                logger.debug("TDMP_OP_SYSTEMINFO_SET!");
                try {
                    msg.setMsgId(TdmpHelper.MSG_ID_USER_SYSINFO_SET);
                    msg.setResult(iResult);
                    msg.setMsgObj(null);
                    notifyQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            case TdmpPacket.OPCODE.TDMP_OP_FM_UPDATE_START:
                logger.debug("TDMP_OP_FM_UPDATE_START!");
                // 发送信号量
                try {
                    // The result is copied into the payload object as well as into msg, so a
                    // postQueue consumer can read it from either one.
                    TdmpCmdMessage.MsgFmupParam fmupParam2 = (TdmpCmdMessage.MsgFmupParam) outObject;
                    fmupParam2.setResult(iResult);

                    msg.setMsgId(TdmpHelper.MSG_ID_USR_FM_UP_START);
                    msg.setResult(iResult);
                    msg.setMsgObj(outObject);
                    postQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case TdmpPacket.OPCODE.TDMP_OP_FM_UPDATE_END:
                logger.debug("TDMP_OP_FM_UPDATE_END");
                // The device's end reply finishes the update (264, replied under 262).
                try {
                    // The end reply's MsgResult carries no fields, so setting its result is the
                    // only thing that fills it before it is posted.
                    TdmpCmdMessage.MsgResult fmupEnd = (TdmpCmdMessage.MsgResult) outObject;
                    fmupEnd.setResult(iResult);

                    msg.setMsgId(TdmpHelper.MSG_ID_USR_FM_UP_END);
                    msg.setResult(iResult);
                    msg.setMsgObj(outObject);
                    postQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case TdmpPacket.OPCODE.TDMP_OP_CFG_BACKUP_START:
                logger.debug("TDMP_OP_CFG_BACKUP_START!");
                // 发送信号量
                try {
                    // The backup start reply is posted with its config file name and the result
                    // stored on the same MsgConfigFile.
                    TdmpCmdMessage.MsgConfigFile configFile4 = (TdmpCmdMessage.MsgConfigFile) outObject;
                    configFile4.setResult(iResult);

                    msg.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_GET_START);
                    msg.setResult(iResult);
                    msg.setMsgObj(outObject);

                    postQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            case TdmpPacket.OPCODE.TDMP_OP_CFG_BACKUP_END:
                logger.debug("TDMP_OP_CFG_BACKUP_END");
                break;
            case TdmpPacket.OPCODE.TDMP_OP_CFG_RESTORE_START:
                logger.debug("TDMP_OP_CFG_RESTORE_START!");
                // 发送信号量
                try {
                    // Restore start mirrors backup start. Only the message id differs, which keeps
                    // the two flows apart on postQueue.
                    TdmpCmdMessage.MsgConfigFile configFile3 = (TdmpCmdMessage.MsgConfigFile) outObject;
                    configFile3.setResult(iResult);

                    msg.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_SET_START);
                    msg.setResult(iResult);
                    msg.setMsgObj(outObject);

                    postQueue.PostMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            case TdmpPacket.OPCODE.TDMP_OP_CFG_RESTORE_END:
                logger.debug("TDMP_OP_CFG_RESTORE_END");
                break;
            default:
                break;
        }


        // Returning true here means the field scan succeeded. Decode failures inside individual
        // fields do not change this result.
        return true;

    }

    /**
     * Called by MINA for each decoded packet. It filters by serial number, parses and posts the
     * payload, then raises ack. Any exception thrown in between is caught and printed here: a
     * ClassCastException for a message that is not a TdmpPacket, or a NumberFormatException from
     * numeric text. Such packets are dropped and the session stays open.
     */
    public void messageReceived(IoSession session, Object message) {
        TdmpPacket tdmpPkt;
        try {
            tdmpPkt = (TdmpPacket) message;

            logger.debug("id = [" + Thread.currentThread().getId() + "]"
                    + ", name=[" + Thread.currentThread().getName() + "]");
            logger.debug("opcode = [" + tdmpPkt.getOpCode() + "]");
            logger.debug("result = [" + tdmpPkt.getResult() + "]");
            logger.debug("checksum = [" + tdmpPkt.getCheckSum() + "]");
            logger.debug("payloadLen = [" + tdmpPkt.getPayloadLen() + "]");
            logger.debug("SerialNo = [" + tdmpPkt.getSerialNo() + "]");
            logger.debug("Dir = [" + tdmpPkt.getDir() + "]");

            // Stale or unrelated replies are dropped silently at debug level. Nothing is posted
            // and ack does not change, so a waiter keeps waiting for the matching serial.
            if (tdmpPkt.getSerialNo() != getSerialNo()) {
                // 判断确认序列号，决定是否更新ACK状态
                logger.debug("serial no. error. packect sn=" + tdmpPkt.getSerialNo() + ", handler sn = " + this.getSerialNo());
                return;
            }

            // process the payload
            if (false == tdmpProcPayload(session, tdmpPkt)) {
                logger.error("tdmpProcPayload failed");
            } else {
                logger.debug("tdmpProcPayload successfully");
                // Process OK, set ack status
                setAck(true);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only logs outgoing packets. The cast throws ClassCastException if something other than a
     * TdmpPacket is written through this session.
     */
    public void messageSent(IoSession session, Object message) throws Exception {
        TdmpPacket tdmpPkt = (TdmpPacket) message;
        logger.debug(Thread.currentThread().getName());

        logger.debug("[TDMP]messageSent():" + tdmpPkt.toString());
        logger.debug("sn = [" + tdmpPkt.getSerialNo() + "]");
    }

    /**
     * Only logs how many idle events of this status the session has had. It does not close or
     * probe the session.
     */
    public void sessionIdle(IoSession session, IdleStatus status)
            throws Exception {
        logger.debug("[TDMP]sessionIdle" + session.getIdleCount(status));
    }


    /**
     * Synchronized together with setSerialNo, so a serial set from a caller's thread is seen by
     * the MINA thread running messageReceived.
     */
    public synchronized int getSerialNo() {
        return serialNo;
    }

    /**
     * Only replies carrying this value get past messageReceived. It must therefore be set to the
     * request's serial before that reply arrives, or the reply is dropped.
     */
    public synchronized void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Synchronized so a thread polling for the reply sees the value written by messageReceived on
     * the I/O thread.
     */
    public synchronized boolean isAck() {
        return ack;
    }

    /**
     * messageReceived only ever passes true. Callers clear the flag by passing false before they
     * wait again.
     */
    public synchronized void setAck(boolean ack) {
        this.ack = ack;
    }


    /**
     * Returns whatever object was last set, or null until setAckLock is called.
     */
    public Object getAckLock() {
        return ackLock;
    }

    /**
     * Plain assignment without synchronization. The handler keeps the reference only so callers
     * can retrieve it later.
     */
    public void setAckLock(Object ackLock) {
        this.ackLock = ackLock;
    }

}
