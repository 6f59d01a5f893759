/*
 * Client side of the TDMP link to one device. connect builds a MINA NIO connector with a codec
 * filter and a TdmpHandlerAdapter, waits for the session and records the outcome in isConnected.
 * Each request wrapper funnels into requestData. requestData stamps a fresh serial number on a
 * TdmpPacket, gives that number to the handler and clears its ack flag. It then appends TLV fields
 * through the builder chosen by opcode, builds the packet and writes it. waitACK must follow
 * requestData, and ackLock and both queues must be set before connect for the handler to receive
 * them.
 */
package com.jaltatia.hipap.server.tdmp;

import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgConfig;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgConfigFile;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgDeviceSysRequestInfo;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgFmupParam;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgRebootParam;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgSystemInfoSet;
import com.jaltatia.hipap.server.tdmp.controller.TdmpHandlerAdapter;
import com.jaltatia.hipap.server.tdmp.model.TdmpProtocalCodecFactory;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpEndpoint;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpField;
import com.jaltatia.hipap.server.tdmp.pakcet.TdmpPacket;
import com.jaltatia.hipap.server.tdp.Convert;
import com.jaltatia.hipap.server.tdp.FormatTransfer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdmpClientThread {
	
	/**
	 * Static copy of the same default port, used by main to build a client.
	 */
	public static int SERVER_PORT = TdmpEndpoint.SERVER_OPTION.SERVER_PORT;
	
	/**
	 * Default only; the public constructor overwrites both address and port.
	 */
	private String serverAddress = "192.168.0.168";
	private int serverPort = TdmpEndpoint.SERVER_OPTION.SERVER_PORT;
	
	InetSocketAddress sockAddr = null;
	/**
	 * Created anew on every connect; requestData and waitACK reach the handler of the most recent
	 * connect, so calling either before any connect fails.
	 */
	private TdmpHandlerAdapter handler;
	private Device device; //TLDM监控的AP的数据库信息
	/**
	 * Only stored and returned by its accessors in the code shown.
	 */
	private ConcurrentHashMap<Long, Device> monitorDeviceMap;
	/**
	 * connect passes this object to the handler as it is at that moment; waitACK waits on whatever
	 * this field holds when it is called.
	 */
	private Object ackLock = new Object(); // 专供线程间同步使用的对象
	
	/**
	 * Each connect disposes the previous connector and creates a new one, so one instance can
	 * reconnect.
	 */
	private SocketConnector connector = null;
	private ConnectFuture future = null;
	private IoSession session = null;
	
	/**
	 * Set true only after a session is obtained and false by a failed connect or by close; nothing
	 * here watches the session itself, so a link dropped by the peer stays true.
	 */
	private boolean isConnected = false;
	
	private static final Logger TDMP_LOGGER = LoggerFactory.getLogger(TdmpClientThread.class);
	
	/**
	 * Next serial number to hand out, starting at 1; requestData, replyData and tdmpSimulatePkt
	 * all draw from it.
	 */
	private int newSerialNo = 1;
	/**
	 * Last number drawn by getNewSerialNo, unless setLatestSerialNo overwrote it since.
	 */
	private int latestSerialNo = 0;

	/**
	 * Holds serial numbers added by addSnToList until removeFromList or clearSnList removes them;
	 * duplicates are kept.
	 */
	Vector<SerialNoNode> serialNoList = new Vector<SerialNoNode>(0); //暂存序列号的链表
	
	//消息通知队列：把来自AP的未经请求的消息记录下来，后续由负责发送遥控消息的线程提取并发送
	//注：成员变量的类型一定要与其它的类对应
	private TdmpCmdMessageQueue notifyMsgQueue = null;
    //TLDP的推送队列：后续由负责发送遥控消息的线程提取并发送
	private TdmpCmdMessageQueue postMsgQueue = null;
	/**
	 * Returns the queue last set here, which may differ from the one the handler received if it
	 * was replaced after connect.
	 */
	public TdmpCmdMessageQueue getNotifyMsgQueue() {
		return notifyMsgQueue;
	}

	public void setNotifyMsgQueue(TdmpCmdMessageQueue notifyMsgQueue) {
		this.notifyMsgQueue = notifyMsgQueue;
	}
	
	public TdmpCmdMessageQueue getPostMsgQueue() {
		return postMsgQueue;
	}

	public void setPostMsgQueue(TdmpCmdMessageQueue postMsgQueue) {
		this.postMsgQueue = postMsgQueue;
	}
	
	/**
	 * Wraps one serial number so the Vector can store it; being an inner class, each node also
	 * refers to its enclosing client.
	 */
	private class SerialNoNode
	{
		int serialNo; //请求包的序列号
	}
	
	/**
	 * Keeps the field defaults for address and port.
	 */
	private TdmpClientThread()
	{
		
	}

	/**
	 * Only stores the target; no connection is attempted until connect.
	 */
	public TdmpClientThread(String hostAddr, int hostPort)
	{
		serverAddress = hostAddr;
		serverPort = hostPort;
		//set host address & port
		TDMP_LOGGER.info("Construct a new instance!");
	}

	/**
	 * Appends without checking, so the same number may appear several times.
	 */
	public void addSnToList(int sn)
	{
		SerialNoNode snNode = new SerialNoNode();
		snNode.serialNo = sn;
		serialNoList.add(snNode);
	}

	/**
	 * Removes only the first match and ignores unknown numbers: list [5, 7, 5] after
	 * removeFromList(5) becomes [7, 5].
	 */
	public void removeFromList(int sn)
	{
		for (int i = 0; i < serialNoList.size(); ++i) {
			if (serialNoList.get(i).serialNo == sn) {
				serialNoList.remove(i); //remove the SN (Serial Number)
				break; 
			}
		}
	}
	
	/**
	 * Removes from the front one element at a time until the list is empty.
	 */
	public void clearSnList()
	{
		while(serialNoList.size() > 0)
		{
			serialNoList.remove(0);
		}
	}
	
	public boolean isConnected()
	{
		return this.isConnected;
	}
	
	/**
	 * Returns true once a session exists; on any failure it disposes the connector, leaves
	 * isConnected false and returns false.
	 */
	public boolean connect() {  
        try {  
            // Create TCP/IP connector.  
        	TDMP_LOGGER.debug("Try to connect to [addr = " + serverAddress + ", port = " + serverPort + "]");
            sockAddr = new InetSocketAddress(serverAddress, serverPort);  
            // a connector of an earlier connect is released with its threads and session
            if (null != connector) {
                connector.dispose();
            }
            connector = new NioSocketConnector(); // 创建客户端连接器.  
            // The future awaited below completes, as a failure, no later than this 8000 ms
            // timeout, so connect does not block indefinitely.
            connector.setConnectTimeoutMillis(8000); //8s

            DefaultIoFilterChainBuilder filterChain = connector.getFilterChain(); 
            // 加入编码过滤器.
            filterChain.addLast("codec", new ProtocolCodecFilter(new TdmpProtocalCodecFactory(Charset.forName("UTF-8")))); 
    		// The handler receives ackLock and both queues as they are at this moment. setAckLock,
    		// setNotifyMsgQueue or setPostMsgQueue called after connect do not reach this handler,
    		// so waitACK would wait on a monitor it never notifies.
    		handler = new TdmpHandlerAdapter(); 
            handler.setAckLock(ackLock);

            handler.setNotifyQueue(notifyMsgQueue);
            handler.setPostQueue(postMsgQueue);
            connector.setHandler(handler);
        	
            // MINA connects asynchronously; the future completes when the connection is up or has
            // failed.
            this.future = connector.connect(sockAddr);    // 创建连接.
            
            // 等待连接创建完成.  
            this.future.awaitUninterruptibly();  
            // If the connection failed or timed out, getSession throws; the catch below turns that
            // into a false return with isConnected left false and the connector released.
            session = this.future.getSession();  // 获取会话.
            
            TDMP_LOGGER.debug("Get session OK, the connection is built!");
            // Set only after getSession succeeded, so requestData never runs with a null session.
            isConnected = true;
            
            return true;
        } catch (Exception e) {  
    		// Printed to standard error as well as logged below.
    		e.printStackTrace();  
    		if (null != connector) {
    			connector.dispose();
    		}
    		isConnected = false;
    		TDMP_LOGGER.debug("Connection failed");
    		return false;
        }  
	}
	
    /** 
     * 方法功能说明: 消息发送函数
     * 参数: @param tdmpPkt 待发送的数据包 
     * @throws 
     * @return void 
     */ 
    public void write(TdmpPacket tdmpPkt) throws Exception
    {  
    	// Logs before handing the packet over, so a logged send does not prove the write reached
    	// the session.
    	TDMP_LOGGER.debug( "send message type: " + tdmpPkt.getVersion() + " ,message len=" + tdmpPkt.getTatalLen());
        // MINA writes asynchronously and the returned future is not kept, so returning here means
        // queued, not delivered; with no session this throws to the caller.
        session.write(tdmpPkt);  // 发送消息
    }  
	
	public boolean close() {  
        try {  
            // getCloseFuture does not itself close anything; the wait lasts up to one second
            // unless the session is already closing, then dispose releases the connector and its
            // session.
            CloseFuture future = session.getCloseFuture();  // 获取会话关闭的Future.
            // 最多等待1秒.  
            future.awaitUninterruptibly(1000);  
            connector.dispose();  // 关闭链接.
            TDMP_LOGGER.debug("Close done!");
            
            isConnected = false;
            
            return true;
        } catch (Exception e) {  
        		e.printStackTrace();  
        		TDMP_LOGGER.debug("Close failed!");
        		isConnected = false;
        		return false;
        }  
	}
	
	/**
	 * Returns the current value, then increments it: the first call yields 1 and the second 2.
	 */
	public int getNewSerialNo()
	{
		return newSerialNo++;
	}
	
	/**
	 * Changes only latestSerialNo; the next getNewSerialNo result is unaffected.
	 */
	public void setLatestSerialNo(int serialNo)
	{
		latestSerialNo = serialNo;
	}
	
	/**
	 * Adds one ADDRESS field whose value is a 4-byte count (always 1) followed by an IPv4 address
	 * sub-field. With a 4-byte address the sub-field is 8 bytes, as the offsets in tdmpSimulatePkt
	 * assume, so the value is 12 bytes.
	 */
	public void makeSysRequestInfoPayload(TdmpPacket pkt, MsgDeviceSysRequestInfo requestInfo)
	{
		TdmpField field = null;
		TdmpField fieldAddr = null;
		byte[] byteValue = null;
		byte[] byteAddrValue = null;
		byte[] byteNum = null;
		
		int numValue = 1;
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_ADDRESS);
		
		fieldAddr = new TdmpField();
		fieldAddr.setType(TdmpPacket.ADDRESS_TYPE.TDMP_ADDRESS_TYPE_IPV4);
		fieldAddr.setValue(Convert.ipStrToByte(requestInfo.getAddrString()));
		byteAddrValue = fieldAddr.getBytes();

		// Network byte order: a count of 1 becomes the bytes 00 00 00 01.
		byteNum = FormatTransfer.htonl(numValue);
		
		// Four bytes for the count, then the encoded sub-field copied right after it.
		byteValue = new byte[4 + byteAddrValue.length];
		System.arraycopy(byteNum, 0, byteValue, 0, 4);
		System.arraycopy(byteAddrValue, 0, byteValue, 4, byteAddrValue.length);
		
		field.setValue(byteValue);
		
		pkt.addField(field);	
	}
	
	/**
	 * Appends the wireless settings as TLV fields in a fixed order. One-byte values keep only
	 * their low 8 bits (257 becomes 1), and four-byte values are sent big-endian.
	 */
	public void makeWirelessSetPayload(TdmpPacket pkt, MsgConfig config)
	{
		TdmpField field = null;
		byte[] byteValue = null;

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_AIRMAX);
		byteValue = new byte[1];
		byteValue[0] = (byte) config.getSwitchTdma();
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_CONTRY_CODE);
		byteValue = new byte[4];
		// Exactly four bytes are copied, matching the int produced by htonl.
		System.arraycopy(FormatTransfer.htonl(config.getCountryCode()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_WIDTH);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getChannelWidth()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_SHIFTING);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getChannelShifting()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_MODE);
		byteValue = new byte[1];
		byteValue[0] = (byte) config.getMode();
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_SWITCH_FREQ_SCAN_LIST);
		byteValue = new byte[1];
		byteValue[0] = (byte) config.getSwitchFreqScan();
		field.setValue(byteValue);
		pkt.addField(field);	
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_SWITCH_TDP);
		byteValue = new byte[1];
		byteValue[0] = (byte) config.getSwitchTdp();
		field.setValue(byteValue);
		pkt.addField(field);	
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_SWITCH_CDP);
		byteValue = new byte[1];
		byteValue[0] = (byte) config.getSwitchCdp();
		field.setValue(byteValue);
		pkt.addField(field);	
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_ANTENNA_GAIN);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getAntennaGain()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_CABLE_LOSS);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getCableLoss()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_OUTPUT_POWER);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getOutputPower()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_AUTO_RATE);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getAutoRate()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_AUTO_RATE);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getAutoRate()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_MX_TX_RATE);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getMxTxRate()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_SECURITY);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getSecurityLevel()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_AUTH_TYPE);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(config.getAuthType()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_KEY_VALUE);
		// String.getBytes uses the platform default charset; a null key value throws here, which
		// requestData turns into a false return.
		field.setValue(config.getKeyValue().getBytes());
		pkt.addField(field);
	}
	
	/**
	 * One field carrying the parameter string's bytes in the platform default charset.
	 */
	public void makeRebootPayload(TdmpPacket pkt, MsgRebootParam rebootParam)
	{
		TdmpField field = null;
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_REBOOT_PARAM);
		field.setValue(rebootParam.getParamString().getBytes());
		pkt.addField(field);
	}
	
	/**
	 * Sends the size of a local file, not its content. File.length gives 0 for a missing file, and
	 * the int cast wraps sizes over 2^31-1: a 3 GiB file gives -1073741824.
	 */
	public void makeFmupPayload(TdmpPacket pkt, MsgFmupParam fmupParam)
	{
		int fileSize = 0;
		TdmpField field = null;
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_FM_FILE_SIZE);
		File file = new File(fmupParam.getFileNameString());
		fileSize = (int) file.length();
		byte[] fileSizeByte = FormatTransfer.htonl(fileSize);
		field.setValue(fileSizeByte);
		pkt.addField(field);
	}
	
	/**
	 * Sends the file name rather than a size. requestCfgBackStart passes null, so this field is
	 * added only when requestData is called directly with a MsgConfigFile.
	 */
	public void makeBackupConfigPayload(TdmpPacket pkt, MsgConfigFile configFile)
	{
		TdmpField field = null;
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_FILE_CONFIG);
		field.setValue(configFile.getFileNameString().getBytes());
		pkt.addField(field);
	}
	
	/**
	 * Same size rule as makeFmupPayload, under the config-file-size field type.
	 */
	public void makeRestoreConfigPayload(TdmpPacket pkt, MsgConfigFile configFile)
	{
		TdmpField field = null;
		int fileSize = 0;
		
		field = new TdmpField();
		File file = new File(configFile.getFileNameString());
		fileSize = (int) file.length();
		byte[] fileSizeByte = FormatTransfer.htonl(fileSize);
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_CFG_FILE_SIZE);
		field.setValue(fileSizeByte);
		pkt.addField(field);
	}
	
	/**
	 * Appends the system settings in a fixed order, with the same one-byte truncation and
	 * big-endian four-byte encoding as makeWirelessSetPayload.
	 */
	public void makeSysInfoSetPayload(TdmpPacket pkt, MsgSystemInfoSet msgSysInfo)
	{
		TdmpField field = null;
		
		byte[] byteValue = null;

		//write the TLV messages
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_CONTRY_CODE);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(msgSysInfo.getCountryCode()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);
		
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_DEVICEID);
		// Device name bytes in the platform default charset; a null name throws and requestData
		// returns false.
		field.setValue(msgSysInfo.getDeviceName().getBytes());
		pkt.addField(field);
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_AIRMAX);
		byteValue = new byte[1];
		byteValue[0] = (byte) msgSysInfo.getSwitchTdma();
		field.setValue(byteValue);
		pkt.addField(field);
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_AP_ISOLATION);
		byteValue = new byte[1];
		byteValue[0] = (byte) msgSysInfo.getApIsolation();
		field.setValue(byteValue);
		pkt.addField(field);
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_AUTO_DISTANCE);
		byteValue = new byte[1];
		byteValue[0] = (byte) msgSysInfo.getAutoDistance();
		field.setValue(byteValue);
		pkt.addField(field);

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_DISTANCE);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(msgSysInfo.getDistance()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_OUTPUT_POWER);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(msgSysInfo.getOutputPower()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_MODE);
		byteValue = new byte[1];
		byteValue[0] = (byte) msgSysInfo.getMode();
		field.setValue(byteValue);
		pkt.addField(field);
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL_WIDTH);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(msgSysInfo.getChannelWidth()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_MX_TX_RATE);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(msgSysInfo.getMxTxRate()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);
		
		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_CHANNEL);
		byteValue = new byte[4];
		System.arraycopy(FormatTransfer.htonl(msgSysInfo.getChannel()), 0, byteValue, 0, 4);
		field.setValue(byteValue);
		pkt.addField(field);
	}
	
	/**
	 * Returns true once the packet is handed to the session, not when the device answers; pair it
	 * with waitACK to learn that.
	 */
	public boolean requestData(short opCode, Object object)
	{
		// Nothing is consumed on this path: no serial number is drawn and the handler is left
		// untouched.
		if (false == isConnected)
		{
			TDMP_LOGGER.error("The client is not connected to the server " + serverAddress);
			return false;
		}

		try {
			TdmpPacket tdmpPkt = new TdmpPacket();
			// The handler learns the serial number and loses its old ack before the write. A reply
			// racing the write is then matched against this request rather than the previous one.
			// The number is drawn even if building fails later, so a rejected request leaves a
			// gap, such as 3 being skipped.
			latestSerialNo = getNewSerialNo();
			handler.setSerialNo(latestSerialNo);
			handler.setAck(false);
			tdmpPkt.setSerialNo(latestSerialNo);
			tdmpPkt.setOpCode(opCode);
			// Requests and replies built here use TDMP_DIR_REQUEST. The simulated packet below uses
			// TDMP_DIR_REPLY.
			tdmpPkt.setDir(TdmpPacket.DIR.TDMP_DIR_REQUEST);
			// With a null object any opcode is sent with a header only, which is how the
			// argument-less wrappers work.
			if (null != object)
			{
				switch (opCode) {
				case TdmpPacket.OPCODE.TDMP_OP_SYSTEMINFO_GET:
					// A payload of the wrong class throws ClassCastException here, caught below as
					// a false return.
					MsgDeviceSysRequestInfo requestInfo = (MsgDeviceSysRequestInfo)object;
					makeSysRequestInfoPayload(tdmpPkt, requestInfo);
					break;
					
				case TdmpPacket.OPCODE.TDMP_OP_REBOOT:
					MsgRebootParam rebootParam = (MsgRebootParam)object;
					makeRebootPayload(tdmpPkt, rebootParam);
					break;
					
				case TdmpPacket.OPCODE.TDMP_OP_FM_UPDATE_START:
					MsgFmupParam fmupParam = (MsgFmupParam)object;
					makeFmupPayload(tdmpPkt, fmupParam);
					break;
					
				case TdmpPacket.OPCODE.TDMP_OP_CFG_BACKUP_START:
					MsgConfigFile backupFile = (MsgConfigFile)object;
					makeBackupConfigPayload(tdmpPkt, backupFile);
					break;
					
				case TdmpPacket.OPCODE.TDMP_OP_CFG_RESTORE_START:
					MsgConfigFile configFile = (MsgConfigFile)object;
					makeRestoreConfigPayload(tdmpPkt, configFile);
					break;
					
				case TdmpPacket.OPCODE.TDMP_OP_WIRELESSCONFIG_SET:
					MsgConfig config = (MsgConfig)object;
					makeWirelessSetPayload(tdmpPkt, config);
					break;
					
				case TdmpPacket.OPCODE.TDMP_OP_SYSTEMINFO_SET:
					MsgSystemInfoSet msgSysInfo = (MsgSystemInfoSet)object;
					makeSysInfoSetPayload(tdmpPkt, msgSysInfo);
					break;
					
				// Returns before writing, but after the serial number was drawn and the handler's
				// ack flag was cleared.
				default:
					TDMP_LOGGER.error("Unknown opcode with object!!!");
					return false;
				}
			}
			// Called after every field is added, as in the other two packet paths of this class.
			tdmpPkt.buildPacket();
			
			write(tdmpPkt);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			TDMP_LOGGER.error("requestData failed!");
			return false;
		}
		
	}
	
	/**
	 * Waits on ackLock for 3000 ms, then reports the handler's ack flag. The handler holds the same
	 * object but does not notify it, so only an interrupt ends the wait early. Call it right after
	 * requestData, which cleared the flag and set the serial number the handler compares.
	 */
	public boolean waitACK()
	{
		synchronized(ackLock)
		{
			try {
				// Besides the timeout and an interrupt, a spurious wakeup may also end the wait
				// early.
				ackLock.wait(3000); //wait 3 seconds for the ACK message
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Reads the flag from the handler of the most recent connect.
		return handler.isAck();
	}
	
	/**
	 * Sends a header-only packet with a fresh serial number. It leaves the handler's serial and
	 * ack flag as requestData last set them, so a following waitACK reports on that earlier
	 * request.
	 */
	public boolean replyData(short opCode)
	{
		if (false == isConnected) {
			TDMP_LOGGER.error("The client is not connected to the server " + serverAddress);
			return false;
		}

		try {
			TdmpPacket tdmpPkt = new TdmpPacket();
			latestSerialNo = getNewSerialNo();
			tdmpPkt.setSerialNo(latestSerialNo);
			tdmpPkt.setOpCode(opCode);
			tdmpPkt.setDir(TdmpPacket.DIR.TDMP_DIR_REQUEST);
			tdmpPkt.buildPacket();
			
			write(tdmpPkt);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			TDMP_LOGGER.error("requestData failed!");
			return false;
		}
		
	}

	/**
	 * This wrapper and those below each fix an opcode and pass their argument, or null for a
	 * header-only packet, to requestData.
	 */
	public boolean requestSysInfo(MsgDeviceSysRequestInfo requestInfo)
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_SYSTEMINFO_GET, requestInfo);
	}

	public boolean requestCfgVer()
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_CONFIGVER_GET, null);
	}
	
	public boolean requestWirelessTblGet()
	{
		return requestData(TdmpPacket.OPCODE.TDMP_OP_CHANNELLIST_GET, null);
	}
	
	public boolean requestWirelessCfgGet()
	{
		return requestData(TdmpPacket.OPCODE.TDMP_OP_WIRELESSCONFIG_GET, null);
	}
	
	public boolean requestWirelessCfgSet(MsgConfig inConfig)
	{
		return requestData(TdmpPacket.OPCODE.TDMP_OP_WIRELESSCONFIG_SET, inConfig);
	}
	
	public boolean requestStatusInfo()
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_STATUSINFO_GET, null);
	}
	
	public boolean requestReboot(MsgRebootParam rebootParam)
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_REBOOT, rebootParam);
	}
	
	/**
	 * The size sent is read from the local file named in the parameter when the packet is built.
	 */
	public boolean requestFmUpdateStart(MsgFmupParam fmupParam)
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_FM_UPDATE_START, fmupParam);
	}
	
	public boolean requestFmUpdateEnd()
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_FM_UPDATE_END, null);
	}
	
	public boolean requestCfgBackStart()
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_CFG_BACKUP_START, null);
	}
	
	public boolean requestCfgBackupEnd()
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_CFG_BACKUP_END, null);
	}
	
	public boolean requestCfgRestoreStart(MsgConfigFile configFile)
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_CFG_RESTORE_START, configFile);
	}
	
	public boolean requestCfgRestoreEnd()
	{	
		return requestData(TdmpPacket.OPCODE.TDMP_OP_CFG_RESTORE_END, null);
	}
	
	public boolean requestSysInfoSet(MsgSystemInfoSet msgSysInfo)
	{
		return requestData(TdmpPacket.OPCODE.TDMP_OP_SYSTEMINFO_SET, msgSysInfo);
	}
	
	// construct the TDMP ACK for testing
	public TdmpPacket tdmpSimulatePkt()
	{	
		TdmpPacket testPkt = new TdmpPacket();
		TdmpField field = null;
		String strValue = null;
		byte[] newBytes = null;
		int intValue = 0;
		short shortValue = 0;
		

		field = new TdmpField();
		field.setType(TdmpPacket.FIELD_TYPE.TDMP_TYPE_INF_NAME);
		field.setValue("eth0".getBytes());
		testPkt.addField(field);
		
		
		/*
		 * IP列表字段: num + (type + len + inet) + (type + len + inet) ......(如果是多个IP地址)
		 * 
		 * NumIP = 2
		 */
		//###1, IPS ######
		int startPos = 0;
		// Twenty bytes: a 4-byte count plus two 8-byte IPv4 sub-fields, written at offsets 0, 4
		// and 12.
		int addrTotalLen = 4*5;
		newBytes = new byte[addrTotalLen];
		// 1.1 NumIP
		intValue = 2;
		System.arraycopy(FormatTransfer.htonl(intValue), 0, newBytes, startPos, 4);
		// 1.2 inetIP
		startPos += 4;
		intValue = 574908040;
		// The explicit length of 4 matches the four address bytes from htonl.
		field = new TdmpField(TdmpPacket.ADDRESS_TYPE.TDMP_ADDRESS_TYPE_IPV4, (short)4, FormatTransfer.htonl(intValue));
		System.arraycopy(field.getBytes(), 0, newBytes, startPos, field.getBytes().length);
		
		startPos += 8;
		intValue = 288576887;
		field = new TdmpField(TdmpPacket.ADDRESS_TYPE.TDMP_ADDRESS_TYPE_IPV4, (short)4, FormatTransfer.htonl(intValue));
		System.arraycopy(field.getBytes(), 0, newBytes, startPos, field.getBytes().length);
		startPos += 8;
		
		// The outer field's length is the whole 20-byte block, count included.
		field = new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_ADDRESS, (short)addrTotalLen, newBytes);
		testPkt.addField(field);
		
		// 1.2 Mac
		newBytes = new byte[6];
		newBytes[0] = 0;
		newBytes[1] = 0x11;
		newBytes[2] = 0x22;
		newBytes[3] = 0x33;
		newBytes[4] = 0x44;
		newBytes[5] = 0x55;
		
		field = new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_MAC, (short)newBytes.length, newBytes);
		testPkt.addField(field);

		// 此处可以连续加入TLV
		strValue = "Localhost";
		// String.length counts characters, which equals the byte count for these single-byte ASCII
		// literals.
		field = new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_HOSTNAME, (short) strValue.length(), strValue.getBytes());
		testPkt.addField(field);
		
		strValue = "TL-ER6520G";
		field = new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_PRODUCT, (short) strValue.length(), strValue.getBytes());
		testPkt.addField(field);	
		
		strValue = "06520000";
		field = new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_MACHINE_CODE, (short) strValue.length(), strValue.getBytes());
		testPkt.addField(field);
		
		strValue = "0300";
		field = new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_REGION_CODE, (short) strValue.length(), strValue.getBytes());
		testPkt.addField(field);

		strValue = "TP-LINK-35DF6E";
		field = new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_ESSID, (short) strValue.length(), strValue.getBytes());
		testPkt.addField(field);
	
		newBytes = new byte[1];
		newBytes[0] = 1;
		field = new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_MNGRPROTO, (short)1, newBytes);
		testPkt.addField(field);
		
		//client Port
		shortValue = 80;
		// Two bytes in network order: 80 becomes 00 50.
		newBytes = FormatTransfer.htons(shortValue);
		field = new TdmpField(TdmpPacket.FIELD_TYPE.TDMP_TYPE_MNGRPORT, (short)2, newBytes);
		testPkt.addField(field);
		
		// Draws a serial number but does not give it to the handler, so this packet plays no part
		// in ack matching.
		latestSerialNo = getNewSerialNo();
		testPkt.setSerialNo(latestSerialNo);
		testPkt.setOpCode(TdmpPacket.OPCODE.TDMP_OP_STATUSINFO_GET);
		testPkt.setDir(TdmpPacket.DIR.TDMP_DIR_REPLY);

		testPkt.buildPacket();
		
		try {
			// Skips the isConnected check; failures, including a missing session, are printed and
			// swallowed.
			write(testPkt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return testPkt;
	}
	
	/**
	 * Test driver: it connects and sends the simulated reply after 8 s. After five more minutes it
	 * sends several header-only requests without waiting for acks, then closes. Each request's
	 * result is ignored.
	 */
	public static void main(String[] args) {
		TdmpClientThread client = new TdmpClientThread("192.168.0.168", SERVER_PORT);
    			
		if (false == client.connect())
		{
			TDMP_LOGGER.error("client connect server failed");
			return;
		}
        // construct the ACK packet as the STATUS packet reply
		
    	try {
			// An interrupt during either sleep lands in the catch below, which still closes the
			// client.
			Thread.sleep(8000);
			
			client.tdmpSimulatePkt();
	
			TDMP_LOGGER.debug("id = [" + Thread.currentThread().getId() + "]" +
					", name=[" + Thread.currentThread().getName() + "]");
			
			// test time sleep 5 minutes
			Thread.sleep(300000);
	        // test the CFG message which should get ACK message
	        client.requestCfgVer();
	        
	        client.requestWirelessCfgGet();
	        
	        client.requestFmUpdateEnd();
	        
	        client.requestCfgBackStart();
	        
	        client.requestCfgBackupEnd();

	        client.requestCfgRestoreEnd();
	        
		} catch (Exception e) {
			e.printStackTrace();
			client.close();
			return;
		}
    	
		TDMP_LOGGER.debug("Close the client!");
        client.close();  
    }  
	 
	/**
	 * Only stored and returned by these accessors in the code shown.
	 */
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public ConcurrentHashMap<Long, Device> getMonitorDeviceMap() {
		return monitorDeviceMap;
	}

	public void setMonitorDeviceMap(ConcurrentHashMap<Long, Device> monitorDeviceMap) {
		this.monitorDeviceMap = monitorDeviceMap;
	}

	/**
	 * Returns the current lock, which after setAckLock may not be the one the handler holds.
	 */
	public Object getAckLock() {
		return ackLock;
	}

	public void setAckLock(Object ackLock) {
		this.ackLock = ackLock;
	}
	
}
