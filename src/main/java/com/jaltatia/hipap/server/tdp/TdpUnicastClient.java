/*
 * Discovers devices over unicast UDP. A discovery command goes from each non-loopback local IPv4
 * address to each mapped target that is not itself a local address, and each accepted reply
 * becomes a Device added to a queue. Init fills the local address list and Start opens the
 * selector and sends the first round. WaitRespose then polls that selector, sending again every 10
 * seconds until a timeout or setStop(true), and Done closes the channels and selector and empties
 * the target map. Each reply has its version byte and header checked, is split into
 * type-length-value fields, and has its known field types copied into the Device. Channels sit in
 * one flat array indexed by local address and target position.
 */
package com.jaltatia.hipap.server.tdp;

import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.UplinkType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client
 */

public class TdpUnicastClient extends TdpEndpoint {

	/**
	 * 服务端IP
	 */
	private String strIp;
	/**
	 * 服务端Port
	 */
	private String strPort;
	/**
	 * 服务端IP
	 */
	private int dstIp = 0;
	/**
	 * 服务端Port
	 */
	private int dstPort = 0;
	/**
	 * 服务器IP地址
	 */
	private InetAddress dstAddr = null;
	/**
	 * Selector
	 */
	private Selector selector = null;
	/**
	 * DatagramChannel
	 */
	private DatagramChannel serverChannel = null;
	/**
	 * 停止标致位
	 */
	private boolean isstop = true;
	/**
	 * 本地接口
	 */
	private Vector<TDPIPAddr> localAddrList = new Vector<TDPIPAddr>();
	/**
	 * 日志
	 */
	private static final Logger TDP_LOGGER = LoggerFactory.getLogger(TdpUnicastClient.class);
	/**
	 * 发送时间
	 */
	private Date beginDate = null;
	/**
	 * 截止时间
	 */
	private Date endDate = null;
	/**
	 * 远端地址
	 */
	private SocketAddress remoteSa = null;
	/**
	 * 用于存放设备
	 */
	private LinkedBlockingQueue<Device> recv_deviceQueue = new LinkedBlockingQueue<Device>();
	/**
	 * 用于存放设备地址
	 * 
	 */
	private Map<Integer, Integer> client_deviceMap = new TreeMap<Integer, Integer>();
	/**
	 * 客户端Channel
	 */
	DatagramChannel[] m_clientChannel = null; // DatagramChannel数组

	/**
	 * Returns the live queue, so a consumer thread can take Devices from it while WaitRespose is
	 * still adding them, one per accepted reply.
	 */
	public LinkedBlockingQueue<Device> getRecv_deviceQueue() {
		return recv_deviceQueue;
	}

	/**
	 * Devices found after this call go to the new queue; those already queued stay in the old one.
	 */
	public void setRecv_deviceQueue(LinkedBlockingQueue<Device> recvDeviceQueue) {
		recv_deviceQueue = recvDeviceQueue;
	}

	/**
	 * 用于保存设备地址(int型)
	 * 
	 * @param ip
	 *            IP
	 * @param port
	 *            Port
	 */
	public void put(int ip, int port) {
		// The last call also leaves its values in dstIp and dstPort. The TreeMap keeps its keys
		// sorted, and that order fixes each target's column in the channel array.
		dstIp = ip;
		dstPort = port;
		// One entry per IP: putting the same IP again replaces its port.
		client_deviceMap.put(dstIp, dstPort);
	}

	/**
	 * 用于保存设备地址(String型)
	 * 
	 * @param ip
	 *            IP
	 * @param port
	 *            Port
	 */
	public void put(String ip, int port) {
		strIp = ip;
		dstPort = port;
		// The dotted string is converted to bytes and then to the int key, so the map holds only
		// int keys whichever overload is used.
		dstIp = FormatTransfer.hBytesToInt(Convert.ipStrToByte(strIp));
		client_deviceMap.put(dstIp, dstPort);
	}
	
	/**
	 * 清除用于保存设备地址的Map
	 */
	public void clear() {
		// The channel array is sized from this map at the first send, so changing the map while
		// channels exist changes the slot arithmetic in sendRequestData and destroyServer.
		// destroyServer calls this only after its close loop.
		client_deviceMap.clear();
	}
	
	/**
	 * 输出用于保存设备地址的Map(调试用)
	 */
	public void dump() {
		// Prints the entry count, then each key turned back into dotted form with its port, to
		// standard output.
		System.out.println(client_deviceMap.size());
		Iterator<Map.Entry<Integer, Integer>> iter = client_deviceMap.entrySet().iterator();
		while (iter.hasNext()) {
		    Map.Entry<Integer, Integer> entry = iter.next();
		    Integer key = entry.getKey();
		    Integer val = entry.getValue();
		    byte[] b = FormatTransfer.toHH(key);
		    System.out.println(Convert.ipByteToStr(b) + " : " + val);
		}
	}
	
	/**
	 * 构造SocketServer 
	 * 
	 * @return 成功true 失败 false
	 * 
	 */
	private boolean buildServer() {
		try {
			// Start needs this selector before sendRequestData runs, because every connected
			// channel registers with it; on failure it stays null and Start stops.
			selector = Selector.open();
		} catch (Exception e) {
			TDP_LOGGER.error(ExceptionUtil.getException(e));
			return false;
		}

		return true;
	}
	
	/**
	 * 销毁SocketServer
	 */
	private void destroyServer() {
		// 关闭DatagramChannel
		if (null != m_clientChannel) {
			// The bound is recomputed from the current map size and address count, which equals
			// the array length only while neither has changed since allocation. That is why
			// clear() runs after this loop and not before it.
			for (int j = 0; j < client_deviceMap.size() * localAddrList.size(); j++) {
				if (null != m_clientChannel[j]) {
					try {
						if (m_clientChannel[j].isConnected()) {
							m_clientChannel[j].disconnect();
						}
						m_clientChannel[j].close();
						m_clientChannel[j] = null;
					} catch (IOException e) {
						TDP_LOGGER.error(ExceptionUtil.getException(e));
					}
				}
			}
		}
		// With the array gone, the next sendRequestData allocates a new one and opens fresh
		// channels.
		m_clientChannel = null;

		// 关闭Selector
		if (null != selector) {
			try {
				// Closed after the channels; closing a channel already cancels its keys with this
				// selector.
				selector.close();
			} catch (IOException e) {
				TDP_LOGGER.error(ExceptionUtil.getException(e));
			}
		}
		clear();
	}
	
	/**
	 * 发送数据请求
	 * 
	 * @return 成功true 失败 false
	 */
	private boolean sendRequestData() {
		int index = 0;
		SocketAddress localSa = null;
		InetAddress localIa = null;

		// With no local address no request can leave. Start only logs this, while WaitRespose ends
		// its loop on it.
		if (localAddrList.size() <= 0) {
			return false;
		}

		// One packet carrying a single command field is built once here and then used for every
		// target in this round.
		TdpPacket tdpPacket = new TdpPacket();
		TdpField field = null;
		// Create Field type = 1
		field = new TdpField(TdpPacket.FIELD_TYPE.TDP_TYPE_CMD, (short) 4, FormatTransfer.htonl(TdpPacket.COMMAND.DISOVERY));
		tdpPacket.addField(field);

		DatagramPacket udpPkt = null;
		byte[] data = null;
		// 创建通信节点
		int size = client_deviceMap.size();
		// The array is allocated only on the first call, or after destroyServer; later rounds
		// reuse the channels already open. Example: 2 local addresses and 4 targets give 8 slots.
		if (m_clientChannel == null) {
			m_clientChannel = new DatagramChannel[size * localAddrList.size()];
			for (index = 0; index < size * localAddrList.size(); index++) { // 扫描设备数
				m_clientChannel[index] = null;
			}
		}

		// 根据本地地址，send device数据
		for (index = 0; index < localAddrList.size(); index++) {
			// Each channel in this row is bound to this address with port 0, so the system picks a
			// free port and the request leaves from that interface.
			localIa = localAddrList.get(index).inetAddr;
			localSa = new InetSocketAddress(localIa, 0);

			Iterator<Map.Entry<Integer, Integer>> iter = client_deviceMap.entrySet().iterator();
			// i is the target's position in the TreeMap order. The slot is index * size + i: the
			// second address (index 1) and third target (i 2) with 4 targets use slot 6.
			int i = 0;
			while (iter.hasNext()) {
			    Map.Entry<Integer, Integer> entry = iter.next();
			    Integer key = entry.getKey();
			    Integer val = entry.getValue();
			    byte[] b = FormatTransfer.toHH(key);
			    try {
			    	if (m_clientChannel[index * size + i] == null) {
			    		// The channel is opened non-blocking so the selector can poll it.
			    		// Broadcast is turned off because only unicast requests are sent.
			    		m_clientChannel[index * size + i] = DatagramChannel.open();
			    		m_clientChannel[index * size + i].configureBlocking(false);
						m_clientChannel[index * size + i].socket().setReuseAddress(true);
						m_clientChannel[index * size + i].socket().setBroadcast(false);
						m_clientChannel[index * size + i].socket().bind(localSa);
			    	}
			    	// Targets that are this machine's own addresses get no request, though their
			    	// channel has already been opened and bound.
			    	if (isLocalAddress(Convert.ipByteToStr(b))) {
			    		continue;
			    	}
			    	if (!m_clientChannel[index * size + i].isConnected()) {
			    		try {
			    			// Connecting fixes the peer, so write needs no address and the channel
			    			// receives only from that target. A SocketException is logged at debug
			    			// level and leaves the channel unconnected, so the target is skipped
			    			// below.
			    			m_clientChannel[index * size + i].connect(new InetSocketAddress(Convert.ipByteToStr(b), val)); // 连接服务器
			    		} catch (SocketException e) {
			    			TDP_LOGGER.debug("NIC addr: " + localIa + ",scan IP addr: " + Convert.ipByteToStr(b) );
						}
		            }
			    	if (m_clientChannel[index * size + i].isConnected()) {
			    		// 注册读事件到selector中
				    	m_clientChannel[index * size + i].register(selector, SelectionKey.OP_READ);
						// The mode must be set before buildPacket so the bytes taken next carry
						// it.
						tdpPacket.setMode(TdpPacket.TDP_UNICAST);
						tdpPacket.buildPacket();
						data = tdpPacket.getBytes();
						// Only the packet's data is used below; the connected channel decides
						// where the bytes go.
						udpPkt = new DatagramPacket(data, data.length, dstAddr, dstPort);
						
				    	m_clientChannel[index * size + i].write(ByteBuffer.wrap(udpPkt.getData()));
			    	}
			    } catch (IOException e) {
			    	// The first IOException ends the whole round, so the remaining targets and
			    	// addresses get no request this time.
			    	TDP_LOGGER.error(ExceptionUtil.getException(e));
			    	return false;
			    }
			    
			    i++;
			}
		}
		// Returns true even when some targets were skipped or could not be connected.
		return true;
	}

	@Override
	public void Done() {
		// The map is emptied too, so targets must be put again before another Start.
		destroyServer();
	}

	@Override
	public void Init() {
		try {
			// Must run before Start, since sending needs the local address list. A second call
			// appends the same addresses again.
			scanLocalIpAddr();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Start() {
		// The selector must exist before sending, because sendRequestData registers channels with
		// it.
		if (false == buildServer()) {
			TDP_LOGGER.error("buildServer Failed!!");
			return;
		}
		// A failed first round is only logged; WaitRespose can still be called and will try the
		// send again.
		if (false == sendRequestData()) {
			TDP_LOGGER.error("Send Request Data Failed!!");
		}
	}

	@Override
	public synchronized void setStop(boolean stop) {
		// Synchronized so another thread can cancel a running WaitRespose. The loop reads the flag
		// once per pass, which takes about the 100 ms select wait plus reply handling.
		isstop = stop;
	}

	public synchronized boolean isStop() {
		return isstop;
	}
	
	/**
	 * 获取本地IP地址信息
	 */
	public void scanLocalIpAddr() {
		
		Enumeration<NetworkInterface> netInterfaces = null;

		try {
			// Walks all interfaces and keeps only IPv4 addresses that are not loopback. Entries
			// are appended, and the list is never cleared here.
			netInterfaces = NetworkInterface.getNetworkInterfaces();

			while (netInterfaces.hasMoreElements()) {
				NetworkInterface ni = netInterfaces.nextElement();

				Enumeration<InetAddress> ips = ni.getInetAddresses();

				InetAddress inetAddr = null;

				while (ips.hasMoreElements()) {
					inetAddr = ips.nextElement();

					if (inetAddr != null && (inetAddr instanceof Inet4Address)
							&& (!inetAddr.isLoopbackAddress())) {

						// Each entry keeps the interface names, the address object and its raw 4
						// bytes.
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
	 * 判断是不是本机地址
	 * 
	 * @param strAddress IPV4地址 网口位置
	 * @return 成功true 失败 false
	 */
	private boolean isLocalAddress(String strAddress) {
		String strLocalAddress = null;
		// Compares dotted-string forms, one local address at a time.
		for (int i = 0; i < localAddrList.size(); i++) {
			strLocalAddress = localAddrList.get(i).inetAddr.getHostAddress();
			if (strLocalAddress.equals(strAddress)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断是不是广播地址
	 * 
	 * @param strAddress IPV4地址
	 * @return 成功true 失败 false
	 */
	private boolean isBroadcastAddress(String strAddress) {
		String[] octets = strAddress.split("\\.");
		// A string that does not split into exactly four parts is not treated as broadcast.
		if(octets.length != 4)
		{
			return false;
		}
		
		int octet0 = Integer.parseInt(octets[0]) ;

		if (octet0 >= 224 && octet0 <= 239) {
			return true;
		}

		if (octet0 == 255) {
			int octet1 = Integer.parseInt(octets[1]);
			int octet2 = Integer.parseInt(octets[2]);
			int octet3 = Integer.parseInt(octets[3]);

			if (octet1 == 255 && octet2 ==255 && octet3 == 255) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * 校验TDP包头
	 * 
	 * @param handlerSession Handler会话
	 * @return 成功true 失败 false
	 */
	private boolean checkTdpV1Header(TDPHandlerSession handlerSession) {
		// TdpDispatch has already read the version byte, so the reads below continue from just
		// after it.
		ByteBuffer buf = handlerSession.byteBuffer;
		TdpPacket pkt = handlerSession.recvPkt;
		int pktLen = buf.limit();
		short payloadLen = 0;
		byte isBroadcast = 0;
		int serialNo = 0;
		int checkSum = 0;
		
		// Dumps the whole datagram as hex at debug level.
		String str = Convert.bytesToHexStringByLen(buf.array(), buf.limit());
		TDP_LOGGER.debug(str);
		// Too-short datagrams are rejected before any of the header reads below.
		if (pktLen < TdpPacket.TDP_HEADER_SIZE) {
			TDP_LOGGER.error("The pakcet len too small : " + pktLen);
			return false;
		}
		// Replies flagged as broadcast are not handled by this unicast client.
		isBroadcast = buf.get();
		if(isBroadcast == TdpPacket.TDP_BROADCAST){
			TDP_LOGGER.error("The Client will not proc the broadcast packet!");
			return false;
		}
		// The declared payload must match the received length exactly: a datagram of header size
		// plus 28 bytes must declare 28. A truncated or padded datagram fails.
		payloadLen = buf.getShort();
		if (payloadLen + TdpPacket.TDP_HEADER_SIZE != pktLen) {
			TDP_LOGGER.error("The pakcet payloadLen not match : " + payloadLen);
			return false;
		}
		// The total length stored here becomes the loop bound in TdpProcV1.
		pkt.setPayloadLen(payloadLen);
		pkt.setTotalLen((short)(TdpPacket.getHeaderSize()+payloadLen));
		
		// The serial number and checksum are stored on the packet without being compared here.
		serialNo = buf.getInt();
		pkt.setSerialNo(serialNo);
		
		checkSum = buf.getInt();
		pkt.setCheckSum(checkSum);
		
		return true;
	}
	
  /**
	 * 处理TDP包中的Int数据
	 * 
	 * @param value Int数据的值
	 * @return 成功 Int 失败 0
	 */
	private int TdpV1ProcPldInt(byte[] value) {

		// A wrong length yields 0, which cannot be told apart from a real zero value. Otherwise
		// the bytes are read in network order.
		if (value.length != 4) {
			TDP_LOGGER.error("Length is not 4");
			return 0;
		}

		return FormatTransfer.ntohl(value);
	}

	/**
	 * 处理TDP包中的Short数据
	 * 
	 * @param value Short数据的值
	 * @return 成功 Short 失败 0
	 */
	private short TdpV1ProcPldShort(byte[] value) {

		// Same as the int case, for 2 bytes in network order.
		if (value.length != 2) {
			TDP_LOGGER.error("Length is not 2");
			return 0;
		}

		return FormatTransfer.ntohs(value);
	}

	/**
	 * 处理TDP包中的Byte数据
	 * 
	 * @param value Byte数据的值
	 * @return 第一个字节
	 */
	private byte TdpV1ProcPldByte(byte[] value) {
		// An empty value gives 0. A longer value uses only its first byte.
		if (value.length < 1) {
			TDP_LOGGER.error("Length is 0");
			return 0;
		}
		return (byte) value[0];
	}

	/**
	 * 处理TDP包中的String数据
	 * 
	 * @param value String数据的值
	 * @return UTF-8解码后的String
	 */
	private String TdpV1ProcPldString(byte[] value) {

		// Invalid UTF-8 sequences become replacement characters rather than raising an error.
		return new String(value, Charset.forName("UTF-8"));
	}
	
	/**
	 * 为扫描出的设备赋值
	 * 
	 * @param newDevice 扫描到的设备
	 * @param tdpField 扫描到的设备参数
	 * @return 成功true 失败 false
	 */
	private boolean TdpV1ProcPld(Device newDevice, TdpField tdpField) {
		// Every case, including unknown types that reach default, ends by returning true.
		int numValue = 0;
		UplinkType uType;
		String strValue = null;
		switch (tdpField.getType()) {
		case TdpPacket.FIELD_TYPE.TDP_TYPE_CMD:// 在本程序中没用到
			numValue = TdpV1ProcPldInt(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_CMD = [" + numValue + "]");
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_ORGINATION_CODE:
			numValue = TdpV1ProcPldInt(tdpField.getValue());
			TDP_LOGGER.debug("TDP_TYPE_ORGINATION_CODE = [" + numValue + "]");
			newDevice.setOrg_code(numValue);
			break;
		case TdpPacket.FIELD_TYPE.TDP_TYPE_ADDRESS:// 在本程序中没用到
			// Nothing is decoded for this type, so the value logged is still 0.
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
			// Each byte's hex text is uppercased and the groups are joined with '-', so six bytes
			// give six groups and five hyphens.
			StringBuilder stringBuilder = new StringBuilder("");
			byte[] macBuf = tdpField.getValue();
			for (int i = 0; i < macBuf.length; i++) {
				if (i > 0)
					stringBuilder.append("-");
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
			// The raw bytes are stored as hex text, not decoded as characters.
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
			// Sets both the current and the original name from the same value.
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

			// Only the wired constant maps to WIRED. Any other value, including the 0 from an
			// empty field, becomes WIRELESS.
			if (numValue == TdpPacket.UPLINK_TYPE_VALUE.TDMP_UL_WIRED) { // 有线
				uType = UplinkType.WIRED;
			} else {
				uType = UplinkType.WIRELESS;
			}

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
	 * 处理TDP消息
	 * 
	 * @param handlerSession Handler会话
	 * @return 成功true 失败 false
	 */
	private boolean TdpProcV1(TDPHandlerSession handlerSession) {

		TdpField tdpField = null;
		TdpPacket tdpPkt = handlerSession.recvPkt;
		// Parsing starts right after the header, in the copy of the datagram that TdpDispatch
		// stored on the packet.
		int curPos = TdpPacket.getHeaderSize();
		byte[] pktBuf = tdpPkt.getBytes();

		byte ptype = 0;
		int totalLen = tdpPkt.getTotalLen();
		short pldLen = 0;
		byte[] bufLen = new byte[2];
		byte[] bufValue = new byte[0];

		// Each pass reads 1 type byte, 2 length bytes and then the value. Example: at curPos 12
		// with totalLen 20, a length of 4 moves curPos to 19, and the single byte left fails the
		// check below.
		while (curPos < totalLen) {
			tdpField = new TdpField();

			// A field needs its type and length bytes; one or two bytes left over are no field.
			if (totalLen - curPos < 3) {
				TDP_LOGGER.error("field header out of range: curPos = " + curPos + ", totalLen = " + totalLen);
				return false;
			}
			ptype = pktBuf[curPos];
			tdpField.setType(ptype);
			curPos++;

			// The length is big-endian and read as a signed short.
			System.arraycopy(pktBuf, curPos, bufLen, 0, 2);
			pldLen = FormatTransfer.ntohs(bufLen);
			curPos += 2;
			TDP_LOGGER.debug("type ：" + ptype);

			// Lengths of 0x8000 and above come out negative and are rejected, as is any length
			// past the remaining bytes. From curPos 15 with totalLen 20, at most 5 bytes fit.
			if (pldLen < 0 || pldLen > (totalLen - curPos)) {
				TDP_LOGGER.error("type ：" + ptype);
				TDP_LOGGER.error("typepldLen ：" + pldLen);
				TDP_LOGGER.error("curPos ：" + curPos + ", totalLen = " + totalLen);
				TDP_LOGGER.error("type length is too large: " + pldLen);
				return false;
			}
			tdpField.setPayloadLen(pldLen);

			bufValue = new byte[pldLen];
			System.arraycopy(pktBuf, curPos, bufValue, 0, pldLen);
			tdpField.setValue(bufValue);
			curPos += pldLen;

			// Fields are appended in wire order to the packet's field list.
			tdpPkt.addField(tdpField);
		}

		// Fields are applied in order, so a later field of the same type overwrites an earlier
		// one.
		Device newDevice = new Device();
		for (int index = 0; index < tdpPkt.fieldVector.size(); index++) {
			tdpField = tdpPkt.fieldVector.get(index);
			TDP_LOGGER.debug("-----start-----");
			TDP_LOGGER.debug("Proc field ok: type = [" + tdpField.getType() + "]" + ", length = ["
					+ tdpField.getPayloadLen() + "]" + ", payload = ["
					+ Convert.bytesToHexString(tdpField.getValue()) + "]");
			if (false == TdpV1ProcPld(newDevice, tdpField)) {
				TDP_LOGGER.error("TdpProcPld failed");
			} else {
				TDP_LOGGER.debug("Payload proc successfully!");
			}
		}
		// The Device goes back through the session, and WaitRespose stamps it with the sender's IP
		// and queues it.
		handlerSession.newDevice = newDevice;
		return true;
	}
	
	/**
	 * 分解消息
	 * 
	 * @param handlerSession Handler会话
	 * @return 成功true 失败 false
	 */
	private boolean TdpDispatch(TDPHandlerSession handlerSession) {
		TdpPacket recvPkt = handlerSession.recvPkt;
		ByteBuffer byteBuffer = handlerSession.byteBuffer;
		byte version = 0;

		// After the caller's flip the position is 0, so reset later returns to the start of the
		// datagram.
		byteBuffer.mark();
		try {
			// An empty datagram has no version byte and is reported as a failure.
			version = byteBuffer.get();
		} catch (BufferUnderflowException e) {
			return false;
		}

		// Other versions are dropped quietly but still reported as success, so the caller logs
		// nothing and queues nothing, because newDevice stays null.
		if (TdpPacket.getVersion() != version) {
			TDP_LOGGER.debug("Unsupported version: " + version);
			byteBuffer.clear();
			return true;
		}

		if (false == checkTdpV1Header(handlerSession)) {
			TDP_LOGGER.error("Check header failed");
			byteBuffer.clear();
			return false;
		}
		// Puts the buffer back at its start. The copy below reads the backing array from index 0
		// up to the limit, so the header bytes are included.
		byteBuffer.reset();

		byte[] newData = new byte[byteBuffer.limit()];
		System.arraycopy(byteBuffer.array(), 0, newData, 0, byteBuffer.limit());
		recvPkt.setData(newData);
		// Parsing stops here if resolvePkt rejects the bytes.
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
	}
	
	/**
	 * 标注发送时间
	 */
	private void markBeginTime() {
		// The start of the wait, which every timeout check and resend count is measured against.
		beginDate = new Date(System.currentTimeMillis());
	}
	/**
	 * 标注截止时间
	 */
	private void markEndTime() {
		endDate = new Date(System.currentTimeMillis());
	}
	
	/**
	 * 是否超时
	 * 
	 * @param milliseconds 截止时间 单位：ms
	 * @return 超时true 未超时 false
	 */
	private boolean checkTimeOut(int milliseconds) {
		// Timed out once the elapsed time reaches the limit: with 5000, 4999 ms elapsed keeps
		// waiting and 5000 ms stops.
		long interval = endDate.getTime() - beginDate.getTime();
		if (milliseconds > interval) {
			return false;
		}
		return true;
	}

	/**
	 * 等待数据的到来，接收TDP包
	 * 
	 * @param milliseconds 截止时间 单位：ms
	 */
	public void WaitRespose(int milliseconds) {
		// waitCnt is the elapsed time in 100 ms units. The next round is sent when it reaches
		// nextCnt, first at 10000 ms, then at 20000 ms; a 5000 ms wait never sends one.
		int waitCnt = 0; // 等待计数 100ms为单位
		int waitCycle = 100;// 每100个计数 发一次包
		int nextCnt = waitCycle; // 下一个等待计数
		TDPHandlerSession handlerSession = new TDPHandlerSession();
		// The 512-byte buffer is reused for every datagram. receive silently drops anything beyond
		// 512 bytes, and the header length check then rejects the truncated datagram.
		handlerSession.byteBuffer = ByteBuffer.allocate(512);
		handlerSession.recvPkt = new TdpPacket();

		markBeginTime();
		// Clearing the flag here means a setStop(true) made before this call does not cancel the
		// wait.
		setStop(false);

		while (true) {
			if (isStop()) {
				TDP_LOGGER.debug("User cancel the disovery operation!");
				break;
			}

			// 最大等待时间
			markEndTime();
			if (checkTimeOut(milliseconds)) {
				TDP_LOGGER.debug("disovery operation completed.");
				break;
			}

			// 发送数据
			waitCnt = (int) ((endDate.getTime() - beginDate.getTime()) / 100);
			if (waitCnt >= nextCnt) { // 等待记数是每10秒钟发一次
				if (false == sendRequestData()) {
					TDP_LOGGER.error("sendRequestData failed");
					break;
				}
				nextCnt = nextCnt + waitCycle;
			}

			try {
				// Waits up to 100 ms, so timeouts and stop requests are noticed promptly. Any
				// exception that escapes to the outer catch, including one from a selector that
				// was never opened, ends the wait.
				int eventsCount = selector.select(100); // 100 ms
				if (eventsCount > 0) {
					Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					while (iterator.hasNext()) {
						SelectionKey sk = iterator.next();
						DatagramChannel datagramChannel = (DatagramChannel) sk.channel();
						// Removed from the selected set so it is only reported again when new data
						// arrives.
						iterator.remove();
						if (sk.isReadable()) {
							try {
								try {
									// receive returns null when no datagram is waiting. On a
									// connected channel, a PortUnreachableException means the
									// target refused an earlier request; the loop moves on to the
									// next key.
									remoteSa = datagramChannel.receive(handlerSession.byteBuffer);
								} catch (PortUnreachableException e) {
									TDP_LOGGER.error(ExceptionUtil.getException(e));
									continue;
								}
								if (remoteSa != null) {
									InetSocketAddress isa = (InetSocketAddress) remoteSa;
									String strAddress = isa.getAddress().getHostAddress();
									TDP_LOGGER.info("Remote address: [" + strAddress + "] Send pkt to me!");
									// Replies from this machine or from multicast or broadcast
									// senders are dropped. The buffer is cleared so the next
									// receive writes from position 0 instead of appending.
									if (isLocalAddress(strAddress)) { // 不需要解析自己
										TDP_LOGGER.debug("Is localhost address: [" + strAddress + "], So drop it!");
										handlerSession.byteBuffer.clear();
										continue;
									}
									if (isBroadcastAddress(strAddress)) { // 不需要处理广播地址
										TDP_LOGGER.debug("Is Broadcast address: [" + strAddress + "], So drop it!");
										handlerSession.byteBuffer.clear();
										continue;
									}
									// flip sets the limit to the received length and the position
									// to 0, ready for parsing.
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
									handlerSession.byteBuffer.clear();
									if (null != handlerSession.newDevice) {
										// The device's IP comes from the sender's socket address,
										// not from any field in the reply.
										handlerSession.newDevice.setIpAddress(strAddress);
										String name = handlerSession.newDevice.getDeviceName();
										handlerSession.newDevice.setDeviceName(name);
										TDP_LOGGER.debug("Submit the new device to the device list here.");
										TDP_LOGGER.info("Find new device:" + handlerSession.newDevice.getIpAddress());
										// The queue has no capacity bound, so add does not block.
										recv_deviceQueue.add(handlerSession.newDevice);
									}
								}

							} catch (IOException e) {
								// An IOException on one key is logged, and the loop goes on with
								// the other keys and later passes.
								TDP_LOGGER.error(ExceptionUtil.getException(e));
							}
						}
					}
				}
			} catch (Exception e) {
				TDP_LOGGER.error(ExceptionUtil.getException(e));
				break;
			}
		}
	}
	
	/**
	 * TDP处理会话
	 *
	 */
	private class TDPHandlerSession {
		/**
		 * One session is used for a whole WaitRespose call. byteBuffer is reused for every
		 * datagram, recvPkt and newDevice are reset per datagram, and remoteSa holds the latest
		 * sender.
		 */
		SocketAddress remoteSa;
		ByteBuffer byteBuffer;
		TdpPacket recvPkt;
		Device newDevice = null;
	};
	
	public static void main(String[] args) {
		// Runs the intended call order: put four targets on the default port, then Init, Start, a
		// 5-second wait, and Done.
		System.out.println("Test start");

		TdpUnicastClient tdpUnicastClient = new TdpUnicastClient();//创建Client对象
        tdpUnicastClient.put("192.168.1.100", SERVER_OPTION.SERVER_PORT);
        tdpUnicastClient.put("192.168.1.102", SERVER_OPTION.SERVER_PORT);
        tdpUnicastClient.put("192.168.1.103", SERVER_OPTION.SERVER_PORT);
        tdpUnicastClient.put("192.168.1.253", SERVER_OPTION.SERVER_PORT);
		
		System.out.println("Client map create done");

        tdpUnicastClient.Init();//初始化Client
        tdpUnicastClient.Start();//启动Client
		tdpUnicastClient.WaitRespose(5000);//等待设备响应
        tdpUnicastClient.Done();//结束Client

		System.out.println("Test done");
	}
	
}
