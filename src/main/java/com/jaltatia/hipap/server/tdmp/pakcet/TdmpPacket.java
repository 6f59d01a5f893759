/*
 * Encodes and checks TDMP messages as byte arrays. Callers add TdmpField entries, then buildPacket
 * sums their lengths into payloadLen and allocates data. It then writes each field after the
 * 20-byte header, writes the header with a zeroed checksum slot, and stores a CRC32 of the whole
 * buffer at bytes 12 to 15. For received bytes, setData and setCheckSum load the buffer and the
 * expected checksum, and ResolvePacket zeroes that slot and recomputes the CRC to compare.
 * payloadLen and data are shared across these steps, so call order matters, and nested classes
 * hold the numeric codes for header and field values.
 */
package com.jaltatia.hipap.server.tdmp.pakcet;

import com.jaltatia.hipap.server.tdp.FormatTransfer;

import java.util.Vector;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TDMP message: a 20-byte header followed by the fields in fieldVector, each written as type
 * (2 bytes), value length (2 bytes) and value. data holds the encoded bytes after buildPacket, or
 * the received bytes after setData.
 */
public class TdmpPacket {
	private static final Logger TDMP_LOGGER = LoggerFactory.getLogger(TdmpPacket.class);
	public static final int TDMP_HEADER_SIZE = 20;
	public static final short TDMP_VERSION = 2;
	public static final int TDMP_MAGIC_COOKIE = 439041101;// 0x1A2B3C4D
	/**
	 * Written at header byte 0 by fillHeader.
	 */
	private byte version = TDMP_VERSION;
	/**
	 * Written at header byte 3; one of the DIR codes.
	 */
	private byte dir = DIR.TDMP_DIR_NONE;
	/**
	 * Kept only in the object: fillHeader writes zero to bytes 18 and 19 and never reads result.
	 */
	private byte result = ERRNO.TDMP_RST_SUCCESS;
	/**
	 * Written at header bytes 1 and 2 by fillHeader.
	 */
	private short opCode = OPCODE.TDMP_OP_NONE;
	/**
	 * Sum of header and value lengths of all fields. It is a short, so a sum above 32767 wraps
	 * negative; the total length then goes negative and allocating data fails.
	 */
	private short payloadLen = 0;
	/**
	 * Only changed through setTotalLen; buildPacket uses a local of the same name, and getTatalLen
	 * derives the length from payloadLen instead.
	 */
	private int totalLen = 0;
	/**
	 * Starts at 1 and is written at header bytes 8 to 11; nothing in this class increments it
	 * between packets.
	 */
	private int serialNo = 1;
	/**
	 * Holds the CRC32 narrowed to int, so a CRC with the top bit set is stored as a negative
	 * number; fillChecksum sets it and checkChkSum compares against it.
	 */
	private int checkSum = 0;
	/**
	 * Only stored and returned here; ResolvePacket does not read it.
	 */
	private boolean isHdrCheck = false;

	/**
	 * Empty until buildPacket, buildTestPacket or setData; on the empty array ResolvePacket
	 * returns false because its length is below the header size.
	 */
	protected byte[] data = new byte[0];

	/**
	 * fillPayload writes the fields in the order they sit in this vector.
	 */
	public Vector<TdmpField> fieldVector = new Vector<TdmpField>(0);

	public static synchronized byte getVersion() {
		return TDMP_VERSION;
	}

	public static synchronized int getHeaderSize() {
		return TDMP_HEADER_SIZE;
	}

	public static synchronized int getMagicCookie() {

		return TDMP_MAGIC_COOKIE;
	}

	public void setHdrCheck(boolean check) {
		this.isHdrCheck = check;
	}

	public boolean getHdrCheck() {
		return isHdrCheck;
	}

	public void setOpCode(short opCode) {
		this.opCode = opCode;
	}

	public short getOpCode() {
		return opCode;
	}

	public void setDir(byte dir) {
		this.dir = dir;
	}

	public byte getDir() {
		return dir;
	}

	public void setSerialNo(int sn) {
		this.serialNo = sn;
	}

	public int getSerialNo() {
		return this.serialNo;
	}

	public void setCheckSum(int chksum) {
		this.checkSum = chksum;
	}

	public int getCheckSum() {
		return this.checkSum;
	}

	public void setPayloadLen(short payloadlen) {
		this.payloadLen = payloadlen;
	}

	public short getPayloadLen() {
		return payloadLen;
	}

	public void setTotalLen(int totalLen) {
		this.totalLen = totalLen;
	}

	public int getTotalLen() {
		return totalLen;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	public short getResult() {
		return result;
	}

	public void addField(TdmpField field) {
		fieldVector.add(field);
	}

	public void removeField(TdmpField field) {
		fieldVector.remove(field);
	}

	public void removeAllField() {
		// Always removes the head element, so the loop ends once the vector is empty;
		// remove(Object) drops the first equal entry, which is that same head.
		while (getFieldCnt() > 0) {
			removeField(fieldVector.get(0));
		}
	}

	public TdmpField getField(int index) {
		return fieldVector.get(index);
	}

	public int getFieldCnt() {
		return fieldVector.size();
	}

	/**
	 * 构建TdmpPacket
	 * 
	 * @return true
	 */
	public boolean buildPacket() {
		int totalLen = 0;
		// Must be reset first because calcTotalLen adds onto payloadLen; building twice without
		// this would count every field twice.
		payloadLen = 0;
		totalLen = calcTotalLen();
		// A fresh array each build, so bytes from an earlier build do not survive.
		data = new byte[totalLen];
		fillPayload();
		fillHeader();
		// Must come last: it hashes the whole buffer, including the zero checksum slot that
		// fillHeader just wrote.
		fillChecksum();
		return true;
	}

	/**
	 * Sizes data like buildPacket but writes no header, fields or checksum; every byte gets 50 (8
	 * + 6 * 7).
	 */
	public boolean buildTestPacket() {
		int totalLen = 0;
		payloadLen = 0;
		totalLen = calcTotalLen();
		data = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			data[i] = 8 + 6 * 7;
		}
		return true;
	}

	/**
	 * Adds each field's header and value lengths onto payloadLen, not a local, so callers must
	 * zero payloadLen first. Example: two fields reporting header length 4, with values of 6 and 2
	 * bytes, give payloadLen 16 and a total of 36.
	 */
	public int calcTotalLen() {
		int index = 0;
		int totalLen = 0;
		int fieldCnt = getFieldCnt();
		for (index = 0; index < fieldCnt; index++) {
			payloadLen += fieldVector.get(index).getHdrLen();
			payloadLen += fieldVector.get(index).getPayloadLen();
		}
		totalLen = TDMP_HEADER_SIZE + payloadLen;
		return totalLen;
	}

	/**
	 * Writes fields from offset 20 in vector order, each as a 2-byte type, a 2-byte length and the
	 * value bytes. It writes 4 header bytes per field whatever getHdrLen reports, and copies
	 * getPayloadLen bytes from getValue, so a value array shorter than that length throws
	 * IndexOutOfBoundsException.
	 */
	public void fillPayload() {
		int index = 0;
		int fieldCnt = getFieldCnt();
		int startPos = TDMP_HEADER_SIZE;
		int fieldPldLen = 0;
		int fieldType = 0;
		byte pBuf[] = new byte[0];
		for (index = 0; index < fieldCnt; index++) {
			TDMP_LOGGER.debug("index = " + index);
			TDMP_LOGGER.debug("startPos = " + startPos);
			fieldType = fieldVector.get(index).getType();
			// Type and length are cast to short before conversion, so only their low 16 bits reach
			// the buffer.
			pBuf = FormatTransfer.htons((short) fieldType);
			System.arraycopy(pBuf, 0, this.data, startPos, 2);
			startPos += 2;
			fieldPldLen = fieldVector.get(index).getPayloadLen();
			pBuf = FormatTransfer.htons((short) fieldPldLen);
			System.arraycopy(pBuf, 0, this.data, startPos, 2);
			startPos += 2;
			pBuf = fieldVector.get(index).getValue();
			System.arraycopy(pBuf, 0, this.data, startPos, fieldPldLen);
			startPos += fieldPldLen;
			TDMP_LOGGER.debug("Data.length = " + data.length);
		}
	}

	/**
	 * Writes the 20-byte header into data, which must already be at least that long. Layout:
	 * version at 0, opCode at 1-2, dir at 3, magic cookie at 4-7, serial number at 8-11, zero at
	 * 12-15, payloadLen at 16-17, and zero at 18 and 19.
	 */
	public void fillHeader() {
		int startPos = 0;
		byte[] bufHeader = data;
		byte[] bufValue = new byte[0];
		bufHeader[startPos] = this.version;
		startPos++;
		bufValue = FormatTransfer.htons(opCode);
		System.arraycopy(bufValue, 0, bufHeader, startPos, 2);
		startPos += 2;
		bufHeader[startPos] = this.dir;
		startPos++;
		bufValue = FormatTransfer.htonl(TDMP_MAGIC_COOKIE);
		System.arraycopy(bufValue, 0, bufHeader, startPos, 4);
		startPos += 4;
		bufValue = FormatTransfer.htonl(getSerialNo());
		System.arraycopy(bufValue, 0, bufHeader, startPos, 4);
		startPos += 4;
		// Zeroes the checksum slot so fillChecksum hashes it as zero, the same state ResolvePacket
		// restores before it recomputes.
		bufValue = FormatTransfer.htonl(0);
		System.arraycopy(bufValue, 0, bufHeader, startPos, 4);
		startPos += 4;
		bufValue = FormatTransfer.htons((short) payloadLen);
		System.arraycopy(bufValue, 0, bufHeader, startPos, 2);
		startPos += 2;
		bufHeader[startPos] = 0;
		startPos += 1;
		bufHeader[startPos] = 0;
		startPos += 1;
	}

	/**
	 * Computes CRC32 over all of data and writes it into bytes 12 to 15; the cast keeps the CRC's
	 * 32 bits in the int. Calling it again without re-zeroing the slot hashes the previous
	 * checksum and gives a different value.
	 */
	public boolean fillChecksum() {
		CRC32 tool = new CRC32();
		tool.update(data);
		checkSum = (int) tool.getValue();
		System.arraycopy(FormatTransfer.htonl(checkSum), 0, this.data, 12, 4);
		return true;
	}

	/**
	 * Compares against the checkSum field, not the bytes in data. For a received packet,
	 * setCheckSum must be called with the value from offset 12 before the slot is zeroed.
	 */
	public boolean checkChkSum() {
		CRC32 tool = new CRC32();
		tool.update(data);
		// Both sides are the low 32 bits of the CRC as an int, so a negative stored checksum still
		// matches.
		if ((int) tool.getValue() != this.checkSum) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the internal array itself, so changes made by the caller alter this packet.
	 */
	public byte[] getBytes() {
		return data;
	}

	/**
	 * Keeps the caller's array by reference, so zeroChecksum in ResolvePacket also changes the
	 * caller's bytes.
	 */
	public void setData(byte data[]) {
		this.data = data;
	}

	/**
	 * Clears the checksum slot in place; data must hold at least 16 bytes or this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void zeroChecksum() {
		data[12] = 0;
		data[13] = 0;
		data[14] = 0;
		data[15] = 0;
	}

	/**
	 * Checks only the length and the CRC; it does not read header values or fields back into this
	 * object. A 19-byte buffer fails the length test, while a 20-byte one goes on to the CRC.
	 */
	public boolean ResolvePacket() {
		if (data.length < TDMP_HEADER_SIZE) {
			TDMP_LOGGER.error("Data length not enough");
			return false;
		}

		// This overwrites bytes 12-15 of the received buffer, so the checksum read from the wire
		// is lost from data. It must be saved into checkSum beforehand.
		zeroChecksum();

		if (false == checkChkSum()) {
			TDMP_LOGGER.error("Check sum not enough");
			return false;
		}

		return true;
	}

	/**
	 * Derives the length from payloadLen, so it is current only after calcTotalLen, buildPacket or
	 * setPayloadLen.
	 */
	public int getTatalLen() {
		return TDMP_HEADER_SIZE + payloadLen;
	}

	/**
	 * Codes for header byte 3; TDMP_DIR_MAX sits one above the last direction.
	 */
	public static final class DIR {
		public static final byte TDMP_DIR_NONE = 0;
		public static final byte TDMP_DIR_REQUEST = 1;
		public static final byte TDMP_DIR_REPLY = 2;
		public static final byte TDMP_DIR_MAX = 3;
	}

	/**
	 * Codes written at header bytes 1 and 2; the numbering skips 14, 15 and 17.
	 */
	public static final class OPCODE {
		public static final short TDMP_OP_NONE = 0;
		public static final short TDMP_OP_SYSTEMINFO_GET = 1;
		public static final short TDMP_OP_CONFIGVER_GET = 2;
		public static final short TDMP_OP_WIRELESSCONFIG_GET = 3;
		public static final short TDMP_OP_STATUSINFO_GET = 4;
		public static final short TDMP_OP_REBOOT = 5;
		public static final short TDMP_OP_FM_UPDATE_START = 6;
		public static final short TDMP_OP_FM_UPDATE_END = 7;
		public static final short TDMP_OP_CFG_BACKUP_START = 8;
		public static final short TDMP_OP_CFG_BACKUP_END = 9;
		public static final short TDMP_OP_CFG_RESTORE_START = 10;
		public static final short TDMP_OP_CFG_RESTORE_END = 11;
		public static final short TDMP_OP_CHANNELLIST_GET = 12;
		public static final short TDMP_OP_WIRELESSCONFIG_SET = 13;
		public static final short TDMP_OP_SYSTEMINFO_SET = 16;
		public static final short TDMP_OP_MAX = 18;
	}

	/**
	 * Codes for the result field, which defaults to TDMP_RST_SUCCESS.
	 */
	public static final class ERRNO {
		public static final byte TDMP_RST_SUCCESS = 0;
		public static final byte TDMP_RST_FAILED = 1;
	}

	/**
	 * Type codes written as the 2-byte type of each field by fillPayload.
	 */
	public static final class FIELD_TYPE {
		public static final short TDMP_TYPE_NONE = 0;
		public static final short TDMP_TYPE_INF_LIST = 1;
		public static final short TDMP_TYPE_INF_NAME = 2;
		public static final short TDMP_TYPE_ADDRESS = 3;
		public static final short TDMP_TYPE_MAC = 4;
		public static final short TDMP_TYPE_HOSTNAME = 5;
		public static final short TDMP_TYPE_DEVICEID = 6;
		public static final short TDMP_TYPE_SOFTVER = 7;
		public static final short TDMP_TYPE_PRODUCT = 8;
		public static final short TDMP_TYPE_MACHINE_CODE = 9;
		public static final short TDMP_TYPE_REGION_CODE = 10;
		public static final short TDMP_TYPE_ESSID = 11;
		public static final short TDMP_TYPE_CPU_FREQ_MAX = 12;
		public static final short TDMP_TYPE_MEM_MAX = 13;
		public static final short TDMP_TYPE_MNGRPROTO = 14;
		public static final short TDMP_TYPE_MNGRPORT = 15;
		public static final short TDMP_TYPE_TX_RATE = 16;
		public static final short TDMP_TYPE_RX_RATE = 17;
		public static final short TDMP_TYPE_CPU_FREQ_CUR = 18;
		public static final short TDMP_TYPE_MEM_FREE = 19;
		public static final short TDMP_TYPE_CLIENT_NUM = 20;
		public static final short TDMP_TYPE_WLAN_TX_TOTAL = 21;
		public static final short TDMP_TYPE_WLAN_RX_TOTAL = 22;
		public static final short TDMP_TYPE_SIGNAL = 23;
		public static final short TDMP_TYPE_CCQ = 24;
		public static final short TDMP_TYPE_WLAN_TX_LATENCY = 25;
		public static final short TDMP_TYPE_WLAN_RX_LATENCY = 26;
		public static final short TDMP_TYPE_AIRMAX = 27;
		public static final short TDMP_TYPE_CONTRY_CODE = 28;
		public static final short TDMP_TYPE_CHANNEL_WIDTH = 29;
		public static final short TDMP_TYPE_CHANNEL_SHIFTING = 30;
		public static final short TDMP_TYPE_MODE = 31;
		public static final short TDMP_TYPE_SWITCH_FREQ_SCAN_LIST = 32;
		public static final short TDMP_TYPE_ANTENNA_GAIN = 33;
		public static final short TDMP_TYPE_CABLE_LOSS = 34;
		public static final short TDMP_TYPE_OUTPUT_POWER = 35;
		public static final short TDMP_TYPE_AUTO_RATE = 36;
		public static final short TDMP_TYPE_MX_TX_RATE = 37;
		public static final short TDMP_TYPE_SECURITY = 38;
		public static final short TDMP_TYPE_AUTH_TYPE = 39;
		public static final short TDMP_TYPE_KEY_VALUE = 40;
		public static final short TDMP_TYPE_SWITCH_TDP = 41;
		public static final short TDMP_TYPE_SWITCH_CDP = 42;
		public static final short TDMP_TYPE_REBOOT_PARAM = 43;
		public static final short TDMP_TYPE_FIRMWARE_FILE_NAME = 44;
		public static final short TDMP_TYPE_FILE_CONFIG = 45;
		public static final short TDMP_TYPE_CONFIG_VER = 46;
		public static final short TDMP_TYPE_FM_FILE_SIZE = 47;
		public static final short TDMP_TYPE_CFG_FILE_SIZE = 48;
		public static final short TDMP_TYPE_SECURITY_TYPE = 80;
		public static final short TDMP_TYPE_SECURITY_STATE = 81;
		public static final short TDMP_TYPE_SECURITY_VERSION = 82;
		public static final short TDMP_TYPE_SECURITY_ENCRYPT = 83;
		public static final short TDMP_TYPE_SECURITY_RADIUSIP = 84;
		public static final short TDMP_TYPE_SECURITY_RADIUSPORT = 85;
		public static final short TDMP_TYPE_SECURITY_KEYVALUE = 86;
		public static final short TDMP_TYPE_SECURITY_KEY_UPTIME = 87;
		public static final short TDMP_TYPE_SECURITY_KEYFORMAT = 88;
		public static final short TDMP_TYPE_SECURITY_KEYTYPE = 89;
		public static final short TDMP_TYPE_SECURITY_AUTHTYPE = 90;
		public static final short TDMP_TYPE_SECURITY_KEYINDEX = 91;
		public static final short TDMP_TYPE_SECURITY_KEYARRAY = 92;
		public static final short TDMP_TYPE_LONGITUDE = 100;
		public static final short TDMP_TYPE_LATITUDE = 101;
		public static final short TDMP_TYPE_UPLINKTYPE = 102;
		public static final short TDMP_TYPE_WLS_MODE = 103;
		public static final short TDMP_TYPE_UPGRADE_COUNT = 104;
		public static final short TDMP_TYPE_ROOT_AP_ESSID = 105;
		public static final short TDMP_TYPE_TMP_VERSION = 106;
		public static final short TDMP_TYPE_AP_ISOLATION = 107;
		public static final short TDMP_TYPE_AUTO_DISTANCE = 108;
		public static final short TDMP_TYPE_DISTANCE = 109;
		public static final short TDMP_TYPE_CHANNEL = 110;
		public static final short TDMP_TYPE_CHANNEL_LIST = 111;
		public static final short TDMP_TYPE_CHANNEL_LIST_ITEM = 112;
		public static final short TDMP_TYPE_WIRELESS_TYPE = 113;
		public static final short TDMP_TYPE_ROOT_AP_BSSID = 128;

	}

	public static final class ADDRESS_TYPE {
		public static final byte TDMP_ADDRESS_TYPE_IPV4 = 1;
		public static final byte TDMP_ADDRESS_TYPE_IPV6 = 2;
	}

	public static final class MNGR_PROTO {
		public static final byte TDMP_MNGR_PRO_HTTP = 1;
		public static final byte TDMP_MNGR_PRO_HTTPS = 2;
	}

	public static final class UPLINK_TYPE_VALUE {
		public static final byte TDMP_UL_WIRED = 1;
		public static final byte TDMP_UL_WIRELESS = 2;
	}

	public static final class MODE {
		public static final byte TDMP_MODE_AP = 1;
		public static final byte TDMP_MODE_ROUTER = 2;
		public static final byte TDMP_MODE_REPEATER = 3;
		public static final byte TDMP_MODE_BRIDGE = 4;
		public static final byte TDMP_MODE_APCLIENT = 5;
		public static final byte TDMP_MODE_APCLIENT_ROUTER = 6;

	}

	/**
	 * Both use -1; no code in this class writes or reads them.
	 */
	public static final class VOID_VALUE {
		public static final int TDMP_VV_SIGNAL = -1;
		public static final int TDMP_VV_CCQ = -1;
	}
}
