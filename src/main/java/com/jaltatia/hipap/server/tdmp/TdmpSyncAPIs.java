/*
 * Gives callers blocking calls that post a typed request message to one background worker and wait
 * for its matching reply, plus static helpers that copy reply payloads into a Device record and
 * log them. initEnv creates the shared TdmpThreadModel and runs it on its own thread. Every
 * request method then calls PostMessage and pollReply on that same model, so initEnv must run
 * first and cleanEnv last. Each request method turns the reply into its own return convention (a
 * status code, a boolean, a payload or null), and a missing reply is handled differently from
 * method to method. main and ProcHandlers run a fixed start, query and stop sequence.
 */
package com.jaltatia.hipap.server.tdmp;

import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.DeviceWirelessTbl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronous wrapper over a single worker thread. Each call posts one request to the thread's
 * message pool, then blocks in pollReply for up to the timeout (milliseconds, as the 60000L call
 * implies) and takes the first reply with the request's msgId as the answer. A reply to an
 * earlier request that gave up waiting is dropped there, not taken for a later request.
 */
public class TdmpSyncAPIs {
	
	/*交互线程*/
	private Thread myThread = null;
	
	/*交互线程消息池*/
	private TdmpThreadModel threadModel = null;
	
	/**
	 * The logger is static, so the static copy and print helpers below write through it as well as
	 * the instance methods.
	 */
	private static final Logger logger =LoggerFactory.getLogger(TdmpSyncAPIs.class);
	/*---------------------------------------------------------------------------*/
	/**
	 * Init Environment.
	 * */
	public void initEnv()
	{
		// The model is both the message pool that every request method posts to and the Runnable
		// the new thread runs, so no other instance method works before this call, because
		// threadModel is still null. A second call replaces both fields and leaves the first
		// worker running with no reference kept to it.
		threadModel = new TdmpThreadModel();
		myThread = new Thread(threadModel);
		myThread.start();
	}
	/**
	 * Waits up to timeout ms for the reply to msgId; null when none came in time.
	 * */
	private TdmpCmdMessage pollReply(int msgId, long timeout)
	{
		// The deadline is fixed once, so the total wait across dropped replies stays near timeout.
		// For example, with timeout 10000 and a stale reply arriving after 3000 ms, the next poll
		// waits about 7000 ms.
		long end = System.currentTimeMillis() + timeout;
		TdmpCmdMessage cmdMsg = threadModel.PollMessage(timeout);
		// The loop ends on null, meaning nothing arrived in the remaining time, or on the first
		// message whose id matches. Only the id is compared, so two outstanding requests of the
		// same kind get the same treatment.
		while( null != cmdMsg && msgId != cmdMsg.getMsgId() )
		{
			logger.error("Drop the late reply: msgId = [" + cmdMsg.getMsgId() + "]");
			cmdMsg = threadModel.PollMessage(end - System.currentTimeMillis());
		}
		return cmdMsg;
	}
	/**
	 * start manage.
	 * */
	public int startManage(String userString, String passwordString, String hostString, int port, int timeout)
	{
		// The username, password, host and port reach the worker inside a parameter object
		// attached to the message. The timeout argument only bounds how long this caller waits.
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		TdmpCmdMessage.MsgSSHConnParam sshParam = cmdMsg.new MsgSSHConnParam();
		
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_MANAGER_START);
		
		sshParam.setUsernameString(userString);
		sshParam.setPasswrdString(passwordString);
		sshParam.setHostString(hostString);
		sshParam.setPort(port);
		
		cmdMsg.setMsgObj(sshParam);
		
		logger.debug("Post start message!");
		threadModel.PostMessage(cmdMsg);
		
		logger.debug("Wait the reply message!");
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_MANAGER_START, timeout); 
		logger.debug("Done!");
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			// A nonzero worker result is returned unchanged as the error code. -1 is returned only
			// from the no-reply branch below, and 0 means success.
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return cmdMsg.getResult();
			}
			return 0;
		}
		else
		{
			logger.error("No peek message!");
			return -1;
		}
	}
	
	/**
	 * stop manage.
	 * */
	public boolean stopManage(int timeout)
	{
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_MANAGER_STOP);
		threadModel.PostMessage(cmdMsg);
		// Unlike the explicit failure case, no reply within the timeout counts as success.
		// stopManage therefore returns false only when the worker answers with a nonzero result.
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_MANAGER_STOP, timeout); 
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return false;
			}
			return true;
		}
		else
			return true;
	}
	
	/**
	 * get connection status; 0 means disconnected.
	 * */
	public int getConnStatus()
	{
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		TdmpCmdMessage.MsgResult connResult = null;
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_MANAGER_STATUS_GET);
		threadModel.PostMessage(cmdMsg);
		// The wait is a fixed 60000 ms rather than a caller-supplied timeout, so this call can
		// block for up to a minute.
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_MANAGER_STATUS_GET, 60000L); 
		if( null != cmdMsg )
		{
			// The payload type is checked before the result code. A reply without a MsgResult
			// payload reads as disconnected, and that includes a null payload, since instanceof is
			// false for null.
			if( false == cmdMsg.getMsgObj() instanceof TdmpCmdMessage.MsgResult )
			{
				logger.error("getConnStatus: Type is NOT MsgResult, So set it disconnected!");
				try {
					logger.error(cmdMsg.toString());
				} catch (Exception e) {
					logger.error(ExceptionUtil.getException(e));
				}
				return 0;
			}
			connResult = (TdmpCmdMessage.MsgResult)cmdMsg.getMsgObj();	
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return 0;
			}
			// With a zero message result, the returned status is the inner MsgResult's value, not
			// the message's own result field.
			return connResult.getResult();
		}
		else
		{
			logger.error("cmdMsg is null");
			return 0;
		}
	}
	
	/**
	 * reboot device.
	 * */
	public boolean rebootDevice(String param, int timeout)
	{
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		TdmpCmdMessage.MsgRebootParam rebootParam = cmdMsg.new MsgRebootParam();
		rebootParam.paramString = param;
		
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_REBOOT);
		cmdMsg.setMsgObj(rebootParam);
		threadModel.PostMessage(cmdMsg);
		// As in stopManage, a timeout returns true; only an explicit nonzero result gives false.
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_REBOOT, timeout); 
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return false;
			}
			return true;
		}
		else
			return true;
	}
	
	
	/**
	 * Sends the file name under the config-get id and reports only whether the worker answered
	 * with result 0. No file content comes back through this method, and a timeout gives false.
	 */
	public boolean getConfigFile(String configFile,int timeout){
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		TdmpCmdMessage.MsgConfigFile configFileParam = cmdMsg.new MsgConfigFile();
		configFileParam.setFileNameString(configFile);
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_GET);
		cmdMsg.setMsgObj(configFileParam);
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_CONFIG_FILE_GET, timeout);
		if(null != cmdMsg){
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return false;
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Same shape as getConfigFile, differing only in the config-set message id.
	 */
	public boolean setConfigFile(String configFile,int timeout){
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		TdmpCmdMessage.MsgConfigFile configFileParam = cmdMsg.new MsgConfigFile();
		configFileParam.setFileNameString(configFile);
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_SET);
		cmdMsg.setMsgObj(configFileParam);
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_CONFIG_FILE_SET, timeout);
		if(null != cmdMsg){
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return false;
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * firmware update device.
	 * */
	public boolean firmwareUpdateDevice(String fileString, int timeout)
	{
		// Only the file name is handed to the worker. False comes back both for a nonzero result
		// and when no reply arrives within timeout.
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		TdmpCmdMessage.MsgFmupParam fmupParam = cmdMsg.new MsgFmupParam();
		fmupParam.setFileNameString(fileString);
		
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_FM_UP);
		cmdMsg.setMsgObj(fmupParam);
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_FM_UP, timeout); 
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return false;
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * get System information.
	 * */
	public TdmpCmdMessage.MsgDeviceSysInfo getSysInfo(String peerIp, int timeout)
	{
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		TdmpCmdMessage.MsgDeviceSysRequestInfo requestInfo = cmdMsg.new MsgDeviceSysRequestInfo();
		
		// The request carries the peer address, while a successful reply is expected to carry a
		// MsgDeviceSysInfo payload instead.
		requestInfo.setAddrString(peerIp);
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_SYSINFO_GET);
		cmdMsg.setMsgObj(requestInfo);
		
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_SYSINFO_GET, timeout); 
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId  = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return null;
			}
			// A null payload also fails instanceof, so a successful reply with no payload yields
			// null. This message goes to standard error rather than the logger.
			if( false == cmdMsg.getMsgObj() instanceof TdmpCmdMessage.MsgDeviceSysInfo )
			{
				System.err.println("getSysInfo: Type is NOT MsgDeviceSysInfo");
				return null;
			}
			
			try
			{
				return (TdmpCmdMessage.MsgDeviceSysInfo)cmdMsg.getMsgObj();
			}
			catch( ClassCastException ex )
			{
				return null;
			}
		}
		return null;
	}
	
	/**
	 * get status information.
	 * */
	public TdmpCmdMessage.MsgDeviceStatusInfo getStatusInfo(int timeout)
	{
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_STATUSINFO_GET);
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_STATUSINFO_GET, timeout); 
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId  = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return null;
			}
			
			// There is no instanceof check here. A null payload casts without error and is
			// returned as null, while a payload of another type is caught below and also gives
			// null.
			try
			{
				return (TdmpCmdMessage.MsgDeviceStatusInfo)cmdMsg.getMsgObj();
			}
			catch( ClassCastException ex )
			{
				return null;
			}
		}
		return null;
	}
	
	/**
	 * get wirelessCfg.
	 * */
	public TdmpCmdMessage.MsgDeviceStatusInfo getWirelessCfg(int timeout)
	{
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		// Sends the same status-info request id and returns the same payload type as
		// getStatusInfo. The difference is that a payload of another type is not caught here, so
		// ClassCastException reaches the caller.
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_STATUSINFO_GET);
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_STATUSINFO_GET, timeout); 
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId  = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return null;
			}
			
			return (TdmpCmdMessage.MsgDeviceStatusInfo)cmdMsg.getMsgObj();
		}
		else
			return null;
	}
	
	/**
	 * set wireless config.
	 * */
	public boolean setWirelessConfig(TdmpCmdMessage.MsgConfig cfg, int timeout)
	{
		// A null config is rejected before anything is built or posted, so nothing reaches the
		// worker's queue.
		if( null == cfg )
			return false;
		
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_WIRELESS_CFG_SET);
		
		cmdMsg.setMsgObj(cfg);
		
		logger.debug("Request message: msgId  = [MSG_ID_USR_WIRELESS_CFG_SET]");
		
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_WIRELESS_CFG_SET, timeout); 
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return false;
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * set device detail 
	 * */
	public boolean setDeviceDetail(TdmpCmdMessage.MsgSystemInfoSet msgSysInfo,int timeout){
		// msgSysInfo is attached without a null check. The result is true only for a reply with
		// result 0, false for a nonzero result or a timeout, and neither path logs anything.
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USER_SYSINFO_SET);
		cmdMsg.setMsgObj(msgSysInfo);

		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USER_SYSINFO_SET, timeout); 
		if( null != cmdMsg )
		{	
			if(cmdMsg.getResult() == 0){
				return true;
			}
			else{
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * get Wireless Table
	 * */
	public boolean getWirelessTable(List<DeviceWirelessTbl> list, int timeout)
	{
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_WIRELESS_TBL_GET);
		
		// An explicit null payload marks this as a bare request; the table comes back as the
		// reply's payload.
		cmdMsg.setMsgObj(null);
		logger.debug("Request message: msgId  = [MSG_ID_USR_WIRELESS_TBL_GET]");
		
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_WIRELESS_TBL_GET, timeout); 
		if( null != cmdMsg )
		{
			// A failed request gives no table; the worker's own failure replies carry no list.
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return false;
			}
			try
			{
				List<DeviceWirelessTbl> newList;
				// The generic cast only checks that the payload is a List. An element of another
				// type fails at the loop's implicit cast, still inside this try, and the entries
				// appended before it stay in the caller's list.
				newList = (List<DeviceWirelessTbl>)cmdMsg.getMsgObj();
				
				// Entries are appended without clearing the caller's list first, so calling twice
				// with the same list accumulates both tables.
				for( DeviceWirelessTbl wirelessTbl : newList )
				{
					list.add(wirelessTbl);
					
				}
				// Clearing empties the list object the reply carried, after its entries have been
				// copied. The caller's list keeps its own references to them.
				newList.clear();
				newList = null;
			}
			catch( ClassCastException ex )
			{
				ex.printStackTrace();
				return false;
			}
		}
		else
			return false;
		return true;
	}
	
	/**
	 * get wireless config.
	 * */
	public boolean getWirelessConfig(TdmpCmdMessage.MsgConfig outCfg, int timeout)
	{
		// Rejecting a null target before posting means nothing is queued for the worker in that
		// case.
		if( null == outCfg )
		{
			logger.error("Null config!");
			return false;
		}
		
		TdmpCmdMessage.MsgConfig msgCfg = null;
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_WIRELESS_CFG_GET);
		
		cmdMsg.setMsgObj(null);
		logger.debug("Request message: msgId  = [MSG_ID_USR_WIRELESS_CFG_GET]");
		
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_WIRELESS_CFG_GET, timeout); 
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return false;
			}
			
			try
			{
				msgCfg = (TdmpCmdMessage.MsgConfig)cmdMsg.getMsgObj();
			}
			catch( ClassCastException ex )
			{
				return false;
			}
		}
		else
			return false;
		
		// Fields are copied one by one into the caller's object, so anyone holding outCfg sees the
		// new values. A field with no setter call in this block keeps its previous value.
		outCfg.setWirelessType(msgCfg.getWirelessType());
		outCfg.setSwtichTdma(msgCfg.getSwitchTdma());
		outCfg.setAntennaGain(msgCfg.getAntennaGain());
		outCfg.setAuthType(msgCfg.getAuthType());
		outCfg.setAutoRate(msgCfg.getAutoRate());
		outCfg.setCableLoss(msgCfg.getCableLoss());
		outCfg.setChannelShifting(msgCfg.getChannelShifting());
		outCfg.setChannelWidth(msgCfg.getChannelWidth());
		outCfg.setCountryCode(msgCfg.getCountryCode());
		outCfg.setKeyValue(msgCfg.getKeyValue());
		outCfg.setMode(msgCfg.getMode());
		outCfg.setMxTxRate(msgCfg.getMxTxRate());
		outCfg.setOutputPower(msgCfg.getOutputPower());
		outCfg.setSecurityLevel(msgCfg.getSecurityLevel());
		outCfg.setSwitchCdp(msgCfg.getSwitchCdp());
		outCfg.setSwitchFreqScan(msgCfg.getSwitchFreqScan());
		outCfg.setSwitchTdp(msgCfg.getSwitchTdp());
		outCfg.setApIsolation(msgCfg.getApIsolation());
		outCfg.setAutoDistance(msgCfg.getAutoDistance());
		outCfg.setDistance(msgCfg.getDistance());
		outCfg.setChannel(msgCfg.getChannel());
		outCfg.setSecurityType(msgCfg.getSecurityType());
		outCfg.setSecurityEncrypt(msgCfg.getSecurityEncrypt());
		
		return true;
	}
	
	/**
	 * get System Config Version.
	 * */
	public boolean getConfigVer(TdmpCmdMessage.MsgConfigVer outCfgVer, int timeout)
	{
		if( null == outCfgVer )
		{
			logger.error("Null outCfgVer!");
			return false;
		}
		
		TdmpCmdMessage.MsgConfigVer msgCfgVer = null;
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_VER_GET);
		
		cmdMsg.setMsgObj(null);
		logger.debug("Request message: msgId  = [MSG_ID_USR_CONFIG_VER_GET]");
		
		threadModel.PostMessage(cmdMsg);
		cmdMsg = pollReply(TdmpHelper.MSG_ID_USR_CONFIG_VER_GET, timeout); 
		if( null != cmdMsg )
		{
			logger.debug("Reply message: msgId = [" + cmdMsg.getMsgId() + "]");
			logger.debug("Reply message: result = [" + cmdMsg.getResult() + "]");
			
			if( 0 != cmdMsg.getResult() )
			{
				logger.error("cmdMsg.result failed! errNo: " + Integer.toHexString(cmdMsg.getResult()));
				return false;
			}
			// Only the version is copied into outCfgVer. This cast has no catch, so a payload of
			// another type throws ClassCastException to the caller.
			msgCfgVer = (TdmpCmdMessage.MsgConfigVer)cmdMsg.getMsgObj();
			outCfgVer.setVersion(msgCfgVer.getVersion());
		}
		else
			return false;
		
		return true;
	}
	
	/**
	 * Posts a quit message.
	 * */
	public void PostQuitMessage()
	{
		// Posts the exit id and returns at once, waiting neither for a reply nor for the thread;
		// cleanEnv adds the wait.
		TdmpCmdMessage cmdMsg = new TdmpCmdMessage();
		
		cmdMsg.setMsgId(TdmpHelper.MSG_ID_SYS_EXIT);
		threadModel.PostMessage(cmdMsg);
	}
	
	/**
	 * Cleans environment.
	 * */
	public void cleanEnv()
	{
		logger.debug("Post quit message!");
		PostQuitMessage();
		try 
		{
			logger.debug("Wait thread exit!");
			// join has no timeout, so cleanEnv returns only once the worker thread's run has
			// ended.
			myThread.join();
		} 
		catch (InterruptedException e) 
		{
			// The interrupt status stays cleared after this catch, because throwing
			// InterruptedException clears it and it is not set again.
			e.printStackTrace();
		}
	}
	
	/**
	 * 将信息中的系统信息保存至Device.
	 * */
	public static boolean sysInfoToDevice( TdmpCmdMessage.MsgDeviceSysInfo sysInfo,Device device)
	{
		// On null arguments, or the null address list below, the device is left untouched and
		// false is returned. Otherwise every field set below is overwritten.
		if( null == sysInfo || null == device )
		{
			logger.error("Null param");
			return false;
		}
		if( null == sysInfo.getAddrList() )
		{
			logger.error("Null address");
			return false;
		}
		// Only the first address is stored, and an empty but non-null address list throws
		// IndexOutOfBoundsException here.
		device.setIpAddress(sysInfo.getAddrList().get(0));
		//设置MAC
		device.setMacAddress(sysInfo.getMacString());
		//设置主机名
		device.setHost(sysInfo.getHostnameString());
		//设置软件版本
		device.setVersion(sysInfo.getSoftVerString());
		//设置产品型号
		device.setProduct(sysInfo.getProductString());
		//设置产品code
		device.setMachine_code(sysInfo.getMachineCode());
		//设置地区code
		device.setRegion_code(sysInfo.getRegionCode() );
		//设置essid
		device.setEssid(sysInfo.getEssidString());
		//设置rootAP的ESSID
		device.setRootAPEssid(sysInfo.getRootAPEssidString());
		//设置rootAP的BSSID
		device.setRootAPBssid(sysInfo.getRootAPBssidString());
		//设置rootAP的BSSID_cached
		if(sysInfo.getRootAPBssidString() != null  && sysInfo.getRootAPBssidString().length() > 1){
			
			// The cached BSSID changes only for a value longer than one character, so an empty or
			// one-character value keeps the last cached one. RootAPBssid above is overwritten
			// regardless.
			device.setRootAPBssidCached(sysInfo.getRootAPBssidString());
		}
		//设置cpu最大频率
		device.setCpuMax(sysInfo.getCpuFreqMax());
		//设置内存最大值
		device.setMemTotal(sysInfo.getMemMax());
		//设置managementProtocol
		device.setManage_protocol((byte)sysInfo.getMngrProto());
		//设置Webui端口号
		device.setWebUIPort(sysInfo.getMngrPort());
		
		//设置经纬度
		if( !(sysInfo.getLongitude().equals("0"))  || !(sysInfo.getLatitude().equals("0") ) )
		{
			// Both coordinates are written unless both equal "0" exactly. For example, "0" and
			// "31.2" writes both, including the "0". getLongitude must not be null, and
			// getLatitude must not be null whenever longitude is "0", since equals is called on
			// them.
			device.setLongitude(sysInfo.getLongitude());	
			device.setLatitude(sysInfo.getLatitude());
			
		}
						
		// 设置UpLinkType
		device.setUplinkType(sysInfo.getUpLinkType());
		//设置DeviceId
		device.setDeviceName(sysInfo.getDeviceIdString());
		//设置WirelessMode
		device.setWirelessMode(sysInfo.getWlsMode());
		//设置记录升级次数
		device.setUpgradeCount(sysInfo.getUpgradeCnt());
		//设置TmpVersion
		device.setTmpVersion(sysInfo.getTmpVersion());
		//设置OriginalDeviceName
		device.setOriginalDeviceName(sysInfo.getDeviceIdString());
		// The same device id string fills both DeviceName and OriginalDeviceName above.
		return true;
	}
	/**
	 * 设置系统状态相关信息。
	 * */
	public static boolean statusInfoToDevice( TdmpCmdMessage.MsgDeviceStatusInfo statusInfo,Device device)
	{
		// Returns false only for null arguments; every value is copied straight across with no
		// range check.
		if( null == statusInfo || null == device )
		{
			logger.error("Null param");
			return false;
		}
		//设置发送速率
		device.setTxRate(statusInfo.getTxRate());
		//设置接收速率
		device.setRxRate(statusInfo.getRxRate());
		//设置CPU当前频率
		device.setCpuCurrent(statusInfo.getCpuFreqCur());
		//设置FREEMEM
		device.setMemFree(statusInfo.getMemFree());
		//设置ClientNum
		device.setClientNum(statusInfo.getClientNum());
		//设置发送总量
		device.setTxTotal(statusInfo.getWlanTxTotal());
		//设置接收总量
		device.setRxTotal(statusInfo.getWlanRxTotal());
		//设置信号强度
		device.setSignal(statusInfo.getSignal());
		//设置CCQ
		device.setCcq(statusInfo.getCcq());
		//设置发送时延
		device.setTxLatency(statusInfo.getWlanTxLatency());
		//设置接收时延
		device.setRxLatency(statusInfo.getWlanRxLatency());
		return true;
	}
	
	/*调测使用APIS*/
	public static void printSysInfo(TdmpCmdMessage.MsgDeviceSysInfo sysInfo)
	{
		// sysInfo must not be null. The interface name is printed to standard output while every
		// other line goes to the logger at debug level, so with debug off only that line appears.
		List<String> addrList = sysInfo.getAddrList();
		logger.debug("System Info");
		logger.debug( "===========");
		System.out.println("Inf Name      = [" + sysInfo.getInfNameString() + "]");
		if( null != addrList )
		{
			for(int i=0; i<addrList.size(); i++)
				logger.debug( "Addr["+ i + "]       = ["+ addrList.get(i) + "]");
		}
		logger.debug( "Addr          = [" + sysInfo.getAddrString() + "]");
		logger.debug( "Mac           = [" + sysInfo.getMacString() + "]");
		logger.debug( "Host          = [" + sysInfo.getHostnameString() + "]");
		logger.debug( "DeviceId      = [" + sysInfo.getDeviceIdString() + "]");
		logger.debug( "SoftVer       = [" + sysInfo.getSoftVerString() + "]");
		logger.debug( "Product       = [" + sysInfo.getProductString() + "]");
		logger.debug( "Machine Code  = [" + sysInfo.getMachineCode() + "]");
		logger.debug( "Region Code   = [" + sysInfo.getRegionCode() + "]");
		logger.debug( "Essid         = [" + sysInfo.getEssidString() + "]");
		logger.debug( "CPU Freq Max  = [" + sysInfo.getCpuFreqMax() + "]");
		logger.debug( "Mngr Proto    = [" + sysInfo.getMngrProto() + "]");
		logger.debug( "Mngr Port     = [" + sysInfo.getMngrPort() + "]");
		logger.debug( "Longitude     = [" + sysInfo.getLongitude() + "]");
		logger.debug( "Latitude      = [" + sysInfo.getLatitude() + "]");
		logger.debug( "UpLinkType    = [" + sysInfo.getUpLinkType() + "]");
		logger.debug( "Wireless Mode = [" + sysInfo.getWlsMode() + "]");
		logger.debug( "UpgradeCnt    = [" + sysInfo.getUpgradeCnt() + "]");
	}
	
	/**
	 * statusInfo must not be null, and all output is at debug level.
	 */
	public static void printStatusInfo(TdmpCmdMessage.MsgDeviceStatusInfo statusInfo)
	{
		logger.debug( "Status Info");
		logger.debug( "===========");
		logger.debug( "Tx Rate           = [" + statusInfo.getTxRate() + "]");
		logger.debug( "Rx Rate           = [" + statusInfo.getRxRate() + "]");
		logger.debug( "CPU Cur Freq      = [" + statusInfo.getCpuFreqCur() + "]");
		logger.debug( "Mem Free          = [" + statusInfo.getMemFree() + "]");
		logger.debug( "Client Num        = [" + statusInfo.getClientNum() + "]");
		logger.debug( "Wlan Tx Total     = [" + statusInfo.getWlanTxTotal() + "]");
		logger.debug( "Wlan Rx Total     = [" + statusInfo.getWlanRxTotal() + "]");
		logger.debug( "Signal            = [" + statusInfo.getSignal() + "]");
		logger.debug( "CCQ               = [" + statusInfo.getCcq() + "]");
		logger.debug( "Wlan Tx Latency   = [" + statusInfo.getWlanTxLatency() + "]");
		logger.debug( "Wlan Rx Latency   = [" + statusInfo.getWlanRxLatency() + "]");
	}
	
	/**
	 * Logs only part of the fields that getWirelessConfig copies; channel, distance, security type
	 * and encryption, among others, are not printed.
	 */
	public static void printWirelessCfg(TdmpCmdMessage.MsgConfig cfg)
	{
		logger.debug( "Wireless Config");
		logger.debug( "===========");
		logger.debug( "Airmax            = [" + cfg.getSwitchTdma() + "]");
		logger.debug( "AntennaGain       = [" + cfg.getAntennaGain() + "]");
		logger.debug( "AuthType          = [" + cfg.getAuthType() + "]");
		logger.debug( "SecurityLevel     = [" + cfg.getSecurityLevel() + "]");
		logger.debug( "AutoRate          = [" + cfg.getAutoRate() + "]");
		logger.debug( "CableLoss         = [" + cfg.getCableLoss() + "]");
		logger.debug( "ChannelShifting   = [" + cfg.getChannelShifting() + "]");
		logger.debug( "ChannelWidth      = [" + cfg.getChannelWidth() + "]");
		logger.debug( "CountryCode        = [" + cfg.getCountryCode() + "]");
		logger.debug( "KeyValue          = [" + cfg.getKeyValue() + "]");
		logger.debug( "Mode              = [" + cfg.getMode() + "]");
		logger.debug( "MxTxRate          = [" + cfg.getMxTxRate() + "]");
		logger.debug( "OutputPower       = [" + cfg.getOutputPower() + "]");
		logger.debug( "SwitchCdp         = [" + cfg.getSwitchCdp() + "]");
		logger.debug( "SwitchFreqScan    = [" + cfg.getSwitchFreqScan() + "]");
		logger.debug( "SwitchTdp         = [" + cfg.getSwitchTdp() + "]");
	}
	
	/**
	 * Runs one fixed session against a hard-coded host and credentials, with 10000 ms timeouts for
	 * the queries.
	 */
	public static void ProcHandlers(TdmpSyncAPIs tdmpApis)
	{
		int authResult = -1;
		TdmpCmdMessage.MsgDeviceSysInfo sysInfo = null;
		TdmpCmdMessage.MsgDeviceStatusInfo statusInfo = null;
		logger.debug( "startManage!");
		authResult = tdmpApis.startManage("admin","admin","192.168.0.254", 22, 60000);
		// Only -1, the no-reply value, stops the sequence here; a nonzero worker error code
		// continues into the queries.
		if( -1 == authResult )
		{
			logger.error( "startManage failed!");
			return;
		}	
		// getConnStatus uses its own fixed 60000 ms wait, so this line alone can take up to a
		// minute.
		logger.debug( "Conn Status = [" + tdmpApis.getConnStatus() + "]");
		sysInfo = tdmpApis.getSysInfo("192.168.0.254",10000);
		if( null != sysInfo )
			printSysInfo(sysInfo);
		
		logger.debug( "-------------------------------------------------------------");
		statusInfo = tdmpApis.getStatusInfo(10000);
		if( null != statusInfo )
			printStatusInfo(statusInfo);
		
		logger.debug( "Stop Manager!");
		// stopManage's return value is ignored, and the status query that follows shows the state
		// after stopping.
		tdmpApis.stopManage(10000);
		logger.debug( "-------------------------------------------------------------");
		logger.debug( "Conn Status = [" + tdmpApis.getConnStatus() + "]");
	}
	
	public static void main(String[] args)
	{
		// initEnv, the demo and cleanEnv run in the order the instance methods need: the worker
		// starts first and is joined last.
		TdmpSyncAPIs tdmpApis = new TdmpSyncAPIs();
		logger.debug( "InitEnv!");
		tdmpApis.initEnv();
		logger.debug( "-------------------------------------------------------------");
		ProcHandlers(tdmpApis);
		logger.debug( "cleanEnv!");
		tdmpApis.cleanEnv();
		
		logger.debug( "Main[" + Thread.currentThread().getId() + "] Thread exit!");
	}
}
