/*
 * Discovers devices over UDP by sending a discovery request and turning each valid reply into a
 * Device placed on recv_deviceQueue. The request carries a single CMD field. In broadcast mode it
 * goes out once from each local IPv4 address, and in unicast mode over one connected channel. The
 * expected call order is Init to collect local addresses, then Start to open the selector and send
 * the first request, then WaitRespose to poll for replies and resend, then Done to close every
 * channel. Each reply passes through TdpDispatch, checkTdpV1Header, TdpProcV1 and TdpV1ProcPld,
 * all sharing one TDPHandlerSession.
 */
package com.jaltatia.hipap.server.tdp;

import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.UplinkType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdpClient extends TdpEndpoint {
	/**
	 * Host-order int form of the target address; every int setter converts it with
	 * FormatTransfer.htonl before building dstAddr, while the String constructor leaves it at 0
	 * and sets only dstAddr.
	 */
	private int dstIp = 0;
	private int dstPort = 0;
	/**
	 * Chooses between sending through every address in localAddrList and sending through the
	 * single lazily created m_clientChannel.
	 */
	private int sendMode = SEND_MODE.BROADCAST;
	/**
	 * Address every request is sent to; it stays null if resolution in a constructor or setDstIp
	 * throws.
	 */
	private InetAddress dstAddr = null;
	/**
	 * One selector watches the listening channel, the unicast channel and each broadcast channel;
	 * buildServer opens it and destroyServer closes it.
	 */
	private Selector selector = null;
	private DatagramChannel serverChannel = null;
	/**
	 * Starts true and is set false on entry to WaitRespose; a setStop(true) from another thread
	 * ends the loop on its next pass, at most about one 100 ms select later.
	 */
	private boolean isstop = true;
	private String strIp;
	private String strPort;
	/**
	 * Filled by scanLocalIpAddr and used twice: to send one broadcast per local address and to
	 * drop replies whose source is one of them. A scan appends without clearing, so a second Init
	 * lists each address again.
	 */
	private Vector<TDPIPAddr> localAddrList = new Vector<TDPIPAddr>();
	private static final Logger TDP_LOGGER = LoggerFactory.getLogger(TdpClient.class);
	/**
	 * Only the millisecond value from getTime is used, to measure how long WaitRespose has run.
	 */
	private Date beginDate = null;
	private Date endDate = null;
	private SocketAddress remoteSa = null;

	/**
	 * Working state for one reply: the receive buffer and the sender are reused across replies,
	 * while recvPkt and newDevice are replaced for each one.
	 */
	private class TDPHandlerSession {
		SocketAddress remoteSa;
		ByteBuffer byteBuffer;
		TdpPacket recvPkt;
		Device newDevice;
	}

	/**
	 * Unbounded, so add never blocks; no duplicate check is made, and a device that answers
	 * several resends is queued several times.
	 */
	private LinkedBlockingQueue<Device> recv_deviceQueue = new LinkedBlockingQueue<Device>();

	/**
	 * Unicast channel, created on the first unicast send and reused by every resend until
	 * destroyServer.
	 */
	DatagramChannel m_clientChannel = null;

	public TdpClient() {
		// BROADCAST_ADDR has all bits set, so the byte order from htonl does not matter and the
		// address is 255.255.255.255.
		dstIp = SERVER_OPTION.BROADCAST_ADDR;
		dstPort = SERVER_OPTION.SERVER_PORT;
		sendMode = SEND_MODE.BROADCAST;
		try {
			dstAddr = InetAddress.getByAddress(FormatTransfer.htonl(dstIp));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public TdpClient(int ip, int port, int mode) {
		dstIp = ip;
		dstPort = port;
		sendMode = mode;
		try {
			dstAddr = InetAddress.getByAddress(FormatTransfer.htonl(dstIp));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getByName accepts a host name or a literal address and may do a lookup; on failure dstAddr
	 * stays null and dstPort stays 0, because the port is assigned only after resolution succeeds.
	 */
	public TdpClient(String ip, int port, int mode) {
		strIp = ip;
		sendMode = mode; // 0x00 - unicast, 0x01 - broadcast
		try {
			dstAddr = InetAddress.getByName(strIp);
			dstPort = port;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds dstAddr, so the int and the address stay in step; setDstPort needs no conversion.
	 */
	public void setDstIp(int ip) {
		dstIp = ip;
		try {
			dstAddr = InetAddress.getByAddress(FormatTransfer.htonl(dstIp));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public int getDstIp() {
		return dstIp;
	}

	public void setDstPort(short port) {
		dstPort = port;
	}

	public int getSendMode() {
		return sendMode;
	}

	public void setSendMode(int mode) {
		sendMode = mode;
	}

	public int getDstPort() {
		return dstPort;
	}

	/**
	 * Takes every interface that getNetworkInterfaces reports, with no check of whether it is up.
	 * Any exception ends the scan but keeps the entries already added.
	 */
	public void scanLocalIpAddr() {
		Enumeration<NetworkInterface> netInterfaces = null;
		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				// get each network interface
				NetworkInterface ni = netInterfaces.nextElement();
				// get each ip with a single network interface

				Enumeration<InetAddress> ips = ni.getInetAddresses();
				InetAddress inetAddr = null;
				while (ips.hasMoreElements()) {
					// get each ip
					inetAddr = ips.nextElement();
					// keep only non-loopback IPv4 addresses
					if (inetAddr != null && inetAddr instanceof Inet4Address && !inetAddr.isLoopbackAddress()) {
						TDPIPAddr localAddr = new TDPIPAddr();
						localAddr.displayName = ni.getDisplayName();
						localAddr.inetName = ni.getName();
						localAddr.inetAddr = inetAddr;
						localAddr.ip4 = inetAddr.getAddress();
						localAddrList.add(localAddr);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after TdpDispatch has read the version byte, so the reads here cover the rest of the
	 * 12-byte header: mode (1), payload length (2), serial number (4) and checksum (4). ByteBuffer
	 * reads big-endian, so these are network order. For example, a 16-byte datagram passes only if
	 * its length field is 4. The buffer is left just past the header.
	 */
	private boolean checkTdpV1Header(TDPHandlerSession handlerSession) {
		ByteBuffer buf = handlerSession.byteBuffer;
		TdpPacket pkt = handlerSession.recvPkt;

		// limit is the received byte count, because WaitRespose flipped the buffer before
		// dispatch.
		int pktLen = buf.limit();
		short payloadLen = 0;
		byte isBroadcast = 0;
		int serialNo = 0;
		int checkSum = 0;

		String str = Convert.bytesToHexStringByLen(buf.array(), buf.limit());
		TDP_LOGGER.debug(str);

		// if the packet len is too small , then return an error.
		if (pktLen < TdpPacket.TDP_HEADER_SIZE) {
			TDP_LOGGER.error("The pakcet len too small : " + pktLen);
			return false;
		}

		// if isBroadcast = 1, then return an error.
		// we will not proc thi broadcast packet here.
		isBroadcast = buf.get();
		if (TdpPacket.TDP_BROADCAST == isBroadcast) {
			TDP_LOGGER.error("The Client will not proc the broadcast packet!");
			return false;
		}

		// if payloadLen + 12 != pktLen, then return an error.
		payloadLen = buf.getShort();
		if (payloadLen + TdpPacket.TDP_HEADER_SIZE != pktLen) {
			TDP_LOGGER.error("The pakcet payloadLen not match : " + payloadLen);
			return false;
		}
		pkt.setPayloadLen(payloadLen);
		pkt.setTotalLen((short) (TdpPacket.getHeaderSize() + payloadLen));

		// update serial number
		serialNo = buf.getInt();
		pkt.setSerialNo(serialNo);

		// update checksum
		checkSum = buf.getInt();
		pkt.setCheckSum(checkSum);

		return true;
	}

	/**
	 * A wrong length yields 0, which the caller stores like a real value of 0.
	 */
	private int TdpV1ProcPldInt(byte[] value) {
		if (value.length != 4) {
			TDP_LOGGER.error("Length is not 4");
			return 0;
		}

		return FormatTransfer.ntohl(value);
	}

	private short TdpV1ProcPldShort(byte[] value) {
		if (value.length != 2) {
			TDP_LOGGER.error("Length is not 2");
			return 0;
		}

		return FormatTransfer.ntohs(value);
	}

	/**
	 * Only the first byte is used; any further bytes in the value are ignored.
	 */
	private byte TdpV1ProcPldByte(byte[] value) {
		if (value.length < 1) {
			TDP_LOGGER.error("Length is 0");
			return 0;
		}
		return value[0];
	}

	/**
	 * The whole value is decoded, so any zero bytes it holds stay in the resulting string.
	 */
	private String TdpV1ProcPldString(byte[] value) {
		return new String(value, Charset.forName("UTF-8"));
	}

	/**
	 * Copies one field into the matching Device setter; types not listed reach the default case
	 * and are ignored. Every path returns true, and a field of the same type seen later overwrites
	 * the earlier value.
	 */
	private boolean TdpV1ProcPld(Device newDevice, TdpField tdpField) {
		int numValue = 0;
		String strValue = null;

		switch (tdpField.getType()) {
		// The command value is only logged and never stored on the device.
		case TdpPacket.FIELD_TYPE.TDP_TYPE_CMD:
			numValue = TdpV1ProcPldInt(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_CMD = [" + numValue + "]");
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_ORGINATION_CODE:
			numValue = TdpV1ProcPldInt(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_ORGINATION_CODE = [" + numValue + "]");
			newDevice.setOrg_code(numValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_ADDRESS:
			TDP_LOGGER.debug("TDP_TYPE_ADDRESS = [" + numValue + "]");
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_PORT_ID:
			strValue = TdpV1ProcPldString(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_PORT_ID = [" + strValue + "]");
			newDevice.setPort_id(strValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_SOFTVER:
			strValue = TdpV1ProcPldString(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_SOFTVER = [" + strValue + "]");
			newDevice.setVersion(strValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_MAC: {
			// Each byte goes through Convert.byteToHexString and is joined with hyphens;
			// upper-casing with Locale.ROOT keeps the result independent of the default locale.
			StringBuilder stringBuilder = new StringBuilder("");
			byte[] macBuf = tdpField.getValue();
			for (int i = 0; i < macBuf.length; i++) {
				if (i > 0) {
					stringBuilder.append("-");
				}
				// 将整型十进制的byte转换为16进制
				strValue = Convert.byteToHexString(macBuf[i]).toUpperCase(Locale.ROOT);
				stringBuilder.append(strValue);
			}
			strValue = stringBuilder.toString();
			TDP_LOGGER.debug("TDP_TYPE_MAC = [" + strValue + "]");
			newDevice.setMacAddress(strValue);
		}
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_HOST:
			strValue = TdpV1ProcPldString(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_HOST = [" + strValue + "]");
			newDevice.setHost(strValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_PRODUCT:
			strValue = TdpV1ProcPldString(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_HOST = [" + strValue + "]");
			newDevice.setProduct(strValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_MACHINE_CODE:
			// The raw bytes are kept as a hex string, not decoded to text or a number.
			strValue = Convert.bytesToHexString(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_MACHINE_CODE = [" + strValue + "]");
			newDevice.setMachine_code(strValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_REGION_CODE:
			strValue = Convert.bytesToHexString(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_REGION_CODE = [" + numValue + "]");
			newDevice.setRegion_code(strValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_ESSID:
			strValue = TdpV1ProcPldString(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_ESSID = [" + strValue + "]");
			newDevice.setEssid(strValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_MNGRPROTOL:
            // The byte is sign-extended into the int and cast back to byte on the setter, so the
            // original bits are kept.
            numValue = TdpV1ProcPldByte(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_MNGRPROTOL = [" + numValue + "]");
			newDevice.setManage_protocol((byte) numValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_MNGRPORT:
			numValue = TdpV1ProcPldShort(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_MNGRPORT = [" + numValue + "]");
			newDevice.setWebUIPort(numValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_WLS_MODE:
			numValue = TdpV1ProcPldByte(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_WLS_MODE = [" + numValue + "]");
			newDevice.setWirelessMode(numValue);
			break;
        case TdpPacket.FIELD_TYPE.TDP_TYPE_DEVICE_ID:
            strValue = TdpV1ProcPldString(tdpField.getValue());
            TDP_LOGGER.debug("TDP_TYPE_DEVICE_ID = [" + strValue + "]");

            // The reported name is written to both the current and the original name.
            newDevice.setDeviceName(strValue);
            newDevice.setOriginalDeviceName(strValue);
            break;
        case TdpPacket.FIELD_TYPE.TDP_TYPE_CPUFREQMAX:
            numValue = TdpV1ProcPldInt(tdpField.getValue());
            TDP_LOGGER.debug("TDP_TYPE_CPUFREQMAX = [" + numValue + "]");
            newDevice.setCpuMax(numValue);
            break;
        case TdpPacket.FIELD_TYPE.TDP_TYPE_MEMMAX:
            numValue = TdpV1ProcPldInt(tdpField.getValue());
            TDP_LOGGER.debug("TDP_TYPE_MEMMAX = [" + numValue + "]");
            newDevice.setMemTotal(numValue);
            break;
        case TdpPacket.FIELD_TYPE.TDP_TYPE_LONGITUDE:
            strValue = TdpV1ProcPldString(tdpField.getValue());
            TDP_LOGGER.debug("TDP_TYPE_LONGITUDE = [" + strValue + "]");
            newDevice.setLongitude(strValue);
            break;
        case TdpPacket.FIELD_TYPE.TDP_TYPE_LATITUDE:
            strValue = TdpV1ProcPldString(tdpField.getValue());
            TDP_LOGGER.debug("TDP_TYPE_LATITUDE = [" + strValue + "]");
            newDevice.setLatitude(strValue);
            break;
        case TdpPacket.FIELD_TYPE.TDP_TYPE_LINKTYPE:
            numValue = TdpV1ProcPldByte(tdpField.getValue());
            TDP_LOGGER.debug("TDP_TYPE_LINKTYPE = [" + numValue + "]");
            UplinkType uType;
            // Every other value maps to WIRELESS, including the 0 returned for an empty value.
            if (numValue == TdpPacket.UPLINK_TYPE_VALUE.TDMP_UL_WIRED)
                uType = UplinkType.WIRED;
            else
                uType = UplinkType.WIRELESS;
            newDevice.setUplinkType(uType);
            break;
        case TdpPacket.FIELD_TYPE.TDP_TYPE_ROOT_AP_ESSID:
            strValue = TdpV1ProcPldString(tdpField.getValue());
            TDP_LOGGER.debug("TDP_TYPE_ROOT_AP_ESSID = [" + strValue + "]");
            newDevice.setRootAPEssid(strValue);
            break;
        case TdpPacket.FIELD_TYPE.TDP_TYPE_ROOT_AP_BSSID:
            strValue = TdpV1ProcPldString(tdpField.getValue());
            TDP_LOGGER.debug("TDP_TYPE_ROOT_AP_BSSID = [" + strValue + "]");
            newDevice.setRootAPBssid(strValue);
            break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Parses the payload as type-length-value fields starting right after the header: a 1-byte
	 * type, a 2-byte network-order length, then the value. For example, bytes 01 00 04 followed by
	 * four value bytes at offset 12 give a field of type 1 and length 4, and the next field starts
	 * at offset 19. Any field that runs past totalLen rejects the whole packet, so no Device is
	 * made.
	 */
	private boolean TdpProcV1(TDPHandlerSession handlerSession) {
		// we are here means the packet is valid
		// if TdpProcV1 error, then return false;
		TdpPacket tdpPkt = handlerSession.recvPkt;

		int curPos = TdpPacket.getHeaderSize();
		byte[] pktBuf = tdpPkt.getBytes();
		byte type = 0;
		int totalLen = tdpPkt.getTotalLen();
		short pldLen = 0;
		byte[] bufLen = new byte[2];
		byte[] bufValue = new byte[0];
		TdpField tdpField = null;

		while (curPos < totalLen) {
			tdpField = new TdpField();
			// A field needs its type and length bytes; one or two bytes left over are no field.
			if (totalLen - curPos < 3) {
				TDP_LOGGER.error("field header out of range: curPos = " + curPos + ", totalLen = " + totalLen);
				return false;
			}
			type = pktBuf[curPos];
			tdpField.setType(type);
			curPos++;
			System.arraycopy(pktBuf, curPos, bufLen, 0, 2);
			pldLen = FormatTransfer.ntohs(bufLen);
			curPos += 2;

			TDP_LOGGER.debug("type ：" + type);

			// The negative check catches length fields of 0x8000 or more, which ntohs returns as a
			// negative short.
			if (pldLen < 0 || pldLen > (totalLen - curPos)) {
				TDP_LOGGER.error("type ：" + type);
				TDP_LOGGER.error("typepldLen ：" + pldLen);
				TDP_LOGGER.error("curPos ：" + curPos + ", totalLen = " + totalLen);
				TDP_LOGGER.error("type length is too large: " + pldLen);
				return false;
			}

			tdpField.setPayloadLen(pldLen);

			// A zero length is allowed and gives an empty value array.
			bufValue = new byte[pldLen];
			System.arraycopy(pktBuf, curPos, bufValue, 0, pldLen);
			tdpField.setValue(bufValue);
			curPos += pldLen;
			tdpPkt.addField(tdpField);
		}

		// The Device is built only after every field has been split without error, so a malformed
		// packet never leaves a half-filled device behind.
		Device newDevice = new Device();
		int index;
		for (index = 0; index < tdpPkt.fieldVector.size(); index++) {
			tdpField = tdpPkt.fieldVector.get(index);
			TDP_LOGGER.debug("-----start-----");
			TDP_LOGGER.debug("Proc field ok: type = [" + tdpField.getType() + "]" + ", length = [" + tdpField.getPayloadLen() + "]"
					+ ", payload = [" + Convert.bytesToHexString(tdpField.getValue()) + "]");
			// process the payload
			if (false == TdpV1ProcPld(newDevice, tdpField)) {
				TDP_LOGGER.error("TdpProcPld failed");
			} else {
				TDP_LOGGER.debug("Payload proc successfully!");
			}
		}
		handlerSession.newDevice = newDevice;
		return true;
	}

	/**
	 * mark at position 0 lets the header check consume bytes and then return to the version byte.
	 * On a version mismatch the method still returns true but sets no device, so the caller counts
	 * it as handled and queues nothing.
	 */
	private boolean TdpDispatch(TDPHandlerSession handlerSession) {
		TdpPacket recvPkt = handlerSession.recvPkt;
		ByteBuffer byteBuffer = handlerSession.byteBuffer;

		byte version = 0;
		byteBuffer.mark();
		version = byteBuffer.get();
		if (TdpPacket.getVersion() == version) {

			if (false == checkTdpV1Header(handlerSession)) {
				TDP_LOGGER.error("Check header failed");
				byteBuffer.clear();
				return false;
			}

			byteBuffer.reset();
			// The copy takes bytes 0 through limit of the backing array, which is where receive
			// wrote them, since the buffer is cleared after every reply.
			byte[] newData = new byte[byteBuffer.limit()];
			System.arraycopy(byteBuffer.array(), 0, newData, 0, byteBuffer.limit());

			recvPkt.setData(newData);

			if (false == recvPkt.resolvePkt()) {
				TDP_LOGGER.error("resolvePkt failed");
				byteBuffer.clear();
				return false;
			}

			if (false == TdpProcV1(handlerSession)) {
				TDP_LOGGER.error("TdpProcV1 failed");
				byteBuffer.clear();
				return false;
			}

			return true;

		} else {
			TDP_LOGGER.debug("Unsupported version: " + version);
			byteBuffer.clear();
			return true;
		}
	}

	private void markBeginTime() {
		beginDate = new Date(System.currentTimeMillis());
	}

	private void markEndTime() {
		endDate = new Date(System.currentTimeMillis());
	}

	/**
	 * Needs markBeginTime and markEndTime to have run first, or a Date is null.
	 */
	private boolean checkTimeOut(int milliseconds) {
		long interval = endDate.getTime() - beginDate.getTime();
		// True once the elapsed time reaches milliseconds. With 0 or a negative value the wait ends
		// on the first pass.
		if (milliseconds > interval) {
			return false;
		}

		return true;
	}

	/**
	 * Compares text from getHostAddress against the IPv4 entries only, so an IPv6 source never
	 * matches.
	 */
	private boolean isLocalAddress(String strAddress) {
		String strLocalAddress = null;

		for (int i = 0; i < localAddrList.size(); i++) {
			strLocalAddress = localAddrList.get(i).inetAddr.getHostAddress();
			if (strLocalAddress.equals(strAddress)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A first octet of 224 to 239 is the IPv4 multicast range, and 255 must be followed by three
	 * more 255s. A subnet broadcast such as one ending in .255 is not matched, and a string
	 * without four dot-separated parts returns false.
	 */
	private boolean isBroadcastAddress(String strAddress) {
		// 缺省匹配组播和全网址
		String[] octets = strAddress.split("\\.");
		if (octets.length != 4) {
			return false;
		}

		int octet0 = Integer.parseInt(octets[0]);
		if (octet0 >= 224 && octet0 <= 239) {
			return true;
		} else if (255 == octet0) {
			int octet1 = Integer.parseInt(octets[1]);
			int octet2 = Integer.parseInt(octets[2]);
			int octet3 = Integer.parseInt(octets[3]);
			if (octet1 == 255 && octet2 == 255 && octet3 == 255) {
				return true;
			}
		}

		return false;
	}

	/**
	 * scanLocalIpAddr already catches its own exceptions, so this outer catch rarely fires.
	 */
	@Override
	public void Init() {
		try {
			scanLocalIpAddr();
		} catch (Exception e) {
			System.out.println("Error: " + e);
		}
	}

	/**
	 * Synchronized together with isStop, so a stop set on another thread is seen by the
	 * WaitRespose loop.
	 */
	@Override
	public synchronized void setStop(boolean stop) {
		isstop = stop;
	}

	public synchronized boolean isStop() {
		return isstop;
	}

	/**
	 * The selector is always opened. Only broadcast mode binds a listening channel, on SERVER_PORT
	 * at the wildcard address. In unicast mode, replies come back on m_clientChannel, which
	 * sendRequestData registers. A bind failure, for example a port already in use, returns false
	 * so that Start sends nothing.
	 */
	private boolean buildServer() {
		SocketAddress serverSa = null;

		try {
			// 从打开选择器实例
			selector = Selector.open();

			if (SEND_MODE.BROADCAST == sendMode) {
				serverChannel = DatagramChannel.open();
				serverChannel.configureBlocking(false);
				// 2 MB receive buffer
				serverChannel.setOption(StandardSocketOptions.SO_RCVBUF, 2 * 1024 * 1024);
				serverSa = new InetSocketAddress(SERVER_OPTION.SERVER_PORT);
				serverChannel.socket().bind(serverSa);
				serverChannel.register(selector, SelectionKey.OP_READ);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Closes the unicast channel, any channel held in localAddrList entries, the listening channel
	 * and then the selector. An IOException in the per-address loop stops that loop, leaving later
	 * entries open.
	 */
	private void destroyServer() {
		if (null != m_clientChannel) {
			try {
				m_clientChannel.disconnect();
				m_clientChannel.close();
				// the next Start opens a new one
				m_clientChannel = null;
			} catch (IOException e) {
				e.printStackTrace();

			}
		}

		if (null != localAddrList) {
			DatagramChannel channel = null;
			try {
				for (int i = 0; i < localAddrList.size(); i++) {
					channel = localAddrList.get(i).channel;
					if (null == channel) {
						continue;
					}
					channel.disconnect();
					channel.close();
					localAddrList.get(i).channel = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (null != serverChannel) {
			try {
				serverChannel.socket().close();
				serverChannel.disconnect();
				serverChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (null != selector) {
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a request holding one CMD field whose 4-byte value is DISOVERY in network order. With
	 * an empty localAddrList, broadcast mode sends nothing and still returns true. A failure on
	 * one address returns false and skips the addresses after it.
	 */
	private boolean sendRequestData() {
		int index = 0;
		SocketAddress localSa = null;
		InetAddress localIa = null;
		TdpPacket tdpPacket = new TdpPacket();
		TdpField field = null;
		// CMD
		field = new TdpField(TdpPacket.FIELD_TYPE.TDP_TYPE_CMD, (short) 4, FormatTransfer.htonl(TdpPacket.COMMAND.DISOVERY));
		tdpPacket.addField(field);

		DatagramPacket udpPkt = null;
		byte[] data = null;
		if (SEND_MODE.BROADCAST == sendMode) {
			tdpPacket.setMode(TdpPacket.TDP_BROADCAST);
  			tdpPacket.buildPacket();
			data = tdpPacket.getBytes();
			// The DatagramPacket only carries the bytes; write sends to the address the channel is
			// connected to.
			udpPkt = new DatagramPacket(data, data.length, dstAddr, dstPort);

			// open channel for every local address
			DatagramChannel broadcastChannel = null;
			for (index = 0; index < localAddrList.size(); index++) {

				try {
					localIa = localAddrList.get(index).inetAddr;
					// Port 0 gives an ephemeral port on that address, so the request leaves
					// through each interface in turn.
					localSa = new InetSocketAddress(localIa, 0);
					// Create channel for each ipaddress
					broadcastChannel = DatagramChannel.open();
					broadcastChannel.configureBlocking(false);
					// Broadcast must be enabled on the socket before it can send to
					// 255.255.255.255.
					broadcastChannel.socket().setBroadcast(true);
					broadcastChannel.socket().setReuseAddress(true);
					broadcastChannel.socket().bind(localSa);
					broadcastChannel.connect(new InetSocketAddress(dstAddr, dstPort));
					broadcastChannel.register(selector, SelectionKey.OP_READ);
					broadcastChannel.write(ByteBuffer.wrap(udpPkt.getData()));
					broadcastChannel.disconnect();
					broadcastChannel.close();
					broadcastChannel = null;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		} else {

			try {
				if (null == m_clientChannel) {
					m_clientChannel = DatagramChannel.open();
					m_clientChannel.configureBlocking(false);
					// A connected DatagramChannel receives only from its peer, so this channel
					// only delivers replies from dstAddr:dstPort.
					m_clientChannel.connect(new InetSocketAddress(dstAddr, dstPort));
					m_clientChannel.register(selector, SelectionKey.OP_READ);
				}
				tdpPacket.setMode(TdpPacket.TDP_UNICAST);
				tdpPacket.buildPacket();
				data = tdpPacket.getBytes();
				udpPkt = new DatagramPacket(data, data.length, dstAddr, dstPort);
				m_clientChannel.write(ByteBuffer.wrap(udpPkt.getData()));
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * A failed send is logged but Start still returns normally, and WaitRespose will retry after
	 * the first resend interval.
	 */
	@Override
	public void Start() {

		// Build connectable and unconnectable channel
		if (false == buildServer()) {
			TDP_LOGGER.error("buildServer Failed!!");
			return;
		}

		if (false == sendRequestData()) {
			TDP_LOGGER.error("Send Request Data Failed!!");
		}

	}

	/**
	 * Runs on the caller's thread until the timeout passes, a stop is requested, a resend fails or
	 * any exception occurs, polling the selector in 100 ms slices.
	 */
	public void WaitRespose(int milliseconds) {

		int waitCnt = 0;
		int waitCycle = 50;
		int nextCnt = waitCycle;

		TDPHandlerSession handlerSession = new TDPHandlerSession();
		// A datagram longer than 512 bytes is cut short by receive, so its header length no longer
		// matches and it is rejected.
		handlerSession.byteBuffer = ByteBuffer.allocate(512);
		handlerSession.recvPkt = new TdpPacket();

		markBeginTime();
		// Resetting the flag here means a stop requested before this call has no effect.
		setStop(false);
		while (true) {
			// user cancel operation
			if (isStop()) {
				TDP_LOGGER.debug("User cancel the disovery operation!");
				break;
			}

			markEndTime();
			// check if timout
			if (true == checkTimeOut(milliseconds)) {
				TDP_LOGGER.debug("disovery operation completed.");
				break;
			}

			// resend the request every waitCycle ticks of 100 ms
			waitCnt = (int) ((endDate.getTime() - beginDate.getTime()) / 100);
			// Resend once the elapsed tenths of a second reach nextCnt, even where a slow round
			// skipped the exact multiple. At 5000 ms waitCnt is 50, so the request goes out again
			// and nextCnt becomes 100; the next resend is at 10000 ms.
			if (waitCnt >= nextCnt) {
				if (false == sendRequestData()) {
					TDP_LOGGER.error("sendRequestData failed");
					break;
				}
				nextCnt += waitCycle;
			}

			try {
				int eventsCount = 0;
				eventsCount = selector.select(100);

				if (eventsCount > 0) {
					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					Iterator<SelectionKey> iterator = selectedKeys.iterator();
					while (iterator.hasNext()) {
						SelectionKey sk = iterator.next();
						DatagramChannel datagramChannel = (DatagramChannel) sk.channel();
						// The key must be removed from the selected set, or it would be handled
						// again on the next select.
						iterator.remove();
						if (sk.isReadable()) {
							remoteSa = datagramChannel.receive(handlerSession.byteBuffer);
							InetSocketAddress isa = (InetSocketAddress) remoteSa;
							String strAddress = isa.getAddress().getHostAddress();
							TDP_LOGGER.info("Remote address: [" + strAddress + "] Send pkt to me!");

							// In default broadcast mode the listener shares SERVER_PORT with the
							// request's destination, so the client's own request can arrive here;
							// replies from local addresses are dropped.
							if (isLocalAddress(strAddress)) {
								TDP_LOGGER.debug("Is localhost address: [" + strAddress + "], So drop it!");
								handlerSession.byteBuffer.clear();
								continue;
							}

							if (isBroadcastAddress(strAddress)) {
								TDP_LOGGER.debug("Is Broadcast address: [" + strAddress + "], So drop it!");
								handlerSession.byteBuffer.clear();
								continue;
							}

							// flip sets the limit to the received length and the position to 0,
							// ready for header parsing.
							handlerSession.byteBuffer.flip();
							handlerSession.newDevice = null;
							// a new packet each time, so no field of an earlier reply stays in it
							handlerSession.recvPkt = new TdpPacket();
							handlerSession.remoteSa = remoteSa;

							if (false == TdpDispatch(handlerSession)) {
								TDP_LOGGER.error("Dispatch failed!");
								handlerSession.byteBuffer.clear();
								continue;
							}

							// clear the byte buffer
							handlerSession.byteBuffer.clear();

							if (null != handlerSession.newDevice) {

								// The address comes from the datagram's sender, because the
								// ADDRESS field is never stored.
								handlerSession.newDevice.setIpAddress(strAddress);

								String name = handlerSession.newDevice.getDeviceName();
								handlerSession.newDevice.setDeviceName(name);

								TDP_LOGGER.debug("Submit the new device to the device list here.");

                                TDP_LOGGER.info("Find new device:" + handlerSession.newDevice.getIpAddress());
								// The device is queued only after a successful dispatch that
								// produced one, so unsupported versions add nothing.
								recv_deviceQueue.add(handlerSession.newDevice);

							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Call after WaitRespose has returned, since it closes the selector the loop uses.
	 */
	@Override
	public void Done() {
		destroyServer();
		TDP_LOGGER.info("All channels done!");
	}

	public LinkedBlockingQueue<Device> getRecv_deviceQueue() {
		return recv_deviceQueue;
	}

	/**
	 * Devices added before the swap stay in the old queue.
	 */
	public void setRecv_deviceQueue(LinkedBlockingQueue<Device> recvDeviceQueue) {
		this.recv_deviceQueue = recvDeviceQueue;
	}

}
