/*
 * Defines the message object carried by TdmpCmdMessageQueue. It holds an int id, an int result, an
 * untyped payload in msgObj, and the id of the thread that built it. The nested Msg* classes are
 * the payload shapes: connection parameters, file and version data, device info and status, and
 * wireless settings. Each is a plain holder of getters and setters with no validation. They are
 * non-static inner classes, so each must be created from an existing message, e.g. msg.new
 * MsgResult(). Nothing in this class ties msgObj's type to msgId, so whoever reads msgObj must
 * know which payload class was stored.
 */
package com.jaltatia.hipap.server.tdmp;

import com.jaltatia.hipap.server.db.model.UplinkType;

import java.util.List;

public class TdmpCmdMessage {
	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * Returns the raw payload, which is null until setMsgObj runs. Callers cast it to the expected
	 * Msg* class, and a wrong guess fails with ClassCastException at the caller's cast, not here.
	 */
	public Object getMsgObj() {
		return msgObj;
	}

	public void setMsgObj(Object msgObj) {
		this.msgObj = msgObj;
	}
	/**
	 * Returns the id captured when this message was constructed, unless setCurThreadId has since
	 * replaced it.
	 */
	public long getCurThreadId() {
		return curThreadId;
	}

	public void setCurThreadId(long curThreadId) {
		this.curThreadId = curThreadId;
	}

	/**
	 * msgId and result start at 0 and msgObj at null, so a freshly built message carries id 0 and
	 * no payload until the setters run.
	 */
	private int msgId = 0;
	private int result = 0;
	private Object msgObj = null;

	/**
	 * Field initializers run inside the constructor, so this records the thread that executed new
	 * TdmpCmdMessage(), not a thread that later posts or reads it. For example, a message built on
	 * a worker thread keeps that worker's id even after another thread takes it from a queue.
	 */
	private  long curThreadId = Thread.currentThread().getId();

	
	// Message Object
	public class MsgSSHConnParam {
		/**
		 * These fields are package-private and have no initial values, so the strings start null
		 * and port starts at 0. No setter checks its argument, including port.
		 */
		String usernameString;
		String passwrdString;
		String hostString;
		int port;

		public String getUsernameString() {
			return usernameString;
		}

		public void setUsernameString(String usernameString) {
			this.usernameString = usernameString;
		}

		public String getPasswrdString() {
			return passwrdString;
		}

		public void setPasswrdString(String passwrdString) {
			this.passwrdString = passwrdString;
		}

		public String getHostString() {
			return hostString;
		}

		public void setHostString(String hostString) {
			this.hostString = hostString;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

	};

	/**
	 * This is the only payload class without public access, so only code in the tdmp package can
	 * name it. paramString starts null.
	 */
	class MsgRebootParam {

		String paramString;

		public String getParamString() {
			return paramString;
		}

		public void setParamString(String paramString) {
			this.paramString = paramString;
		}
	};

	/**
	 * Carries a file name, an int size and a result of its own. This result is separate from the
	 * enclosing message's result, so setting one leaves the other unchanged. Because filesize is
	 * an int, values above 2,147,483,647 cannot be stored.
	 */
	public class MsgFmupParam {
		private int result;

		public int getFilesize() {
			return filesize;
		}

		public void setFilesize(int filesize) {
			this.filesize = filesize;
		}

		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}

		public String getFileNameString() {
			return fileNameString;
		}

		public void setFileNameString(String fileNameString) {
			this.fileNameString = fileNameString;
		}

		private String fileNameString;
		private int filesize;
	}


	/**
	 * Pairs a file name with a result. result is package-private while the name is private, so
	 * same-package code can read result directly as well as through getResult.
	 */
	public class MsgConfigFile {
		private String fileNameString;
		int result;

		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}

		public String getFileNameString() {
			return fileNameString;
		}

		public void setFileNameString(String fileNameString) {
			this.fileNameString = fileNameString;
		}

	}

	/**
	 * Holds a single version string, null until set.
	 */
	public class MsgConfigVer {
		private String version;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}

	/**
	 * Holds just one int result, 0 until set. It is independent of the outer message's result
	 * field.
	 */
	public class MsgResult {
		private int result;

		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}
	}

	/**
	 * Carries one address string, null until set.
	 */
	public class MsgDeviceSysRequestInfo {

		private String addrString;
		
		public String getAddrString() {
			return addrString;
		}

		public void setAddrString(String addrString) {
			this.addrString = addrString;
		}
	}
	
	/**
	 * Gathers a device's identity, software, radio, location and capacity fields. It keeps both a
	 * single addrString and an addrList, and the setters store them independently. Neither is
	 * derived from the other, so they can disagree. Coordinates are kept as strings, so no numeric
	 * check or rounding happens here.
	 */
	public class MsgDeviceSysInfo {
		private String infNameString;
		private String addrString;
		private List<String> addrList;
		
		private String macString;
		private String hostnameString;
		private String deviceIdString;
		private String softVerString;
		private String productString;
		private String essidString;
		private String rootAPEssidString;
		private String machineCode;
		private String regionCode;
		
		private int cpuFreqMax;
		private int memMax;
		private int mngrProto;
		private int mngrPort;
		
		private String longitude;
		private String latitude;

		
		/**
		 * Holds a UplinkType from the db model package and is null until set.
		 */
		private UplinkType upLinkType;
		private int wlsMode;
		private int upgradeCnt;
		/**
		 * tmpVersion is the only field in this class with a non-default starting value: 1 rather
		 * than 0.
		 */
		private byte tmpVersion = 1;
		
		public int getWlsMode() {
			return wlsMode;
		}

		public void setWlsMode(int wlsMode) {
			this.wlsMode = wlsMode;
		}

		public String getInfNameString() {
			return infNameString;
		}

		public void setInfNameString(String infNameString) {
			this.infNameString = infNameString;
		}

		public String getAddrString() {
			return addrString;
		}

		public void setAddrString(String addrString) {
			this.addrString = addrString;
		}
 
		public List<String> getAddrList() {
			return addrList;
		}

		/**
		 * Stores the caller's list reference rather than a copy. Later changes made through either
		 * reference are therefore seen by both.
		 */
		public void setAddrList(List<String> addrList) {
			this.addrList = addrList;
		}

		public String getMacString() {
			return macString;
		}

		public void setMacString(String macString) {
			this.macString = macString;
		}

		public String getHostnameString() {
			return hostnameString;
		}

		public void setHostnameString(String hostnameString) {
			this.hostnameString = hostnameString;
		}


		public String getDeviceIdString() {
			return deviceIdString;
		}

		public void setDeviceIdString(String deviceIdString) {
			this.deviceIdString = deviceIdString;
		}

		public String getSoftVerString() {
			return softVerString;
		}

		public void setSoftVerString(String softVerString) {
			this.softVerString = softVerString;
		}

		public String getProductString() {
			return productString;
		}

		public void setProductString(String productString) {
			this.productString = productString;
		}

 		public String getEssidString() {
			return essidString;
		}

		public void setEssidString(String essidString) {
			this.essidString = essidString;
		}

		public String getRootAPEssidString() {
			return rootAPEssidString;
		}

		public void setRootAPEssidString(String rootAPEssidString) {
			this.rootAPEssidString = rootAPEssidString;
		}

		public String getMachineCode() {
			return machineCode;
		}

		public void setMachineCode(String machineCode) {
			this.machineCode = machineCode;
		}

		public String getRegionCode() {
			return regionCode;
		}

		public void setRegionCode(String regionCode) {
			this.regionCode = regionCode;
		}


		public int getCpuFreqMax() {
			return cpuFreqMax;
		}

		public void setCpuFreqMax(int cpuFreqMax) {
			this.cpuFreqMax = cpuFreqMax;
		}

		public int getMemMax() {
			return memMax;
		}

		public void setMemMax(int memMax) {
			this.memMax = memMax;
		}

		public int getMngrProto() {
			return mngrProto;
		}

		public void setMngrProto(int mngrProto) {
			this.mngrProto = mngrProto;
		}

		public int getMngrPort() {
			return mngrPort;
		}

		public void setMngrPort(int mngrPort) {
			this.mngrPort = mngrPort;
		}

		
		public String getLongitude() {
			return longitude;
		}

		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}

		public String getLatitude() {
			return latitude;
		}

		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}

		public UplinkType getUpLinkType() {
			return upLinkType;
		}

		public void setUpLinkType(UplinkType upLinkType) {
			this.upLinkType = upLinkType;
		}

		
		public int getUpgradeCnt() {
			return upgradeCnt;
		}

		public void setUpgradeCnt(int upgradeCnt) {
			this.upgradeCnt = upgradeCnt;
		}
		
		public byte getTmpVersion() {
			return tmpVersion;
		}

		public void setTmpVersion(byte tmpVersion) {
			this.tmpVersion = tmpVersion;
		}

		/**
		 * Declared after the accessors, but like the other string fields it is null until
		 * setRootAPBssidString runs.
		 */
		private String rootAPBssidString;
		
		public void setRootAPBssidString(String rootAPBssidString) {
			this.rootAPBssidString = rootAPBssidString;
		}

		public String getRootAPBssidString() {
			return rootAPBssidString;
		}

	}

	/**
	 * Carries live counters and rates. The UNIT_ constants number byte through TB as 0 to 4. They
	 * are instance fields, not static, so code reaches them through an instance, e.g. info.UNIT_MB
	 * is 2. txUnit and rxUnit are plain ints whose setters accept any value, so nothing here keeps
	 * them within 0 to 4.
	 */
	public class MsgDeviceStatusInfo {
		public final int UNIT_BYTE = 0;
		public final int UNIT_KB = 1;
		public final int UNIT_MB = 2;
		public final int UNIT_GB = 3;
		public final int UNIT_TB = 4;

		/**
		 * Rates, CPU frequency, free memory and the wlan totals are doubles, while client count,
		 * signal, ccq and the latencies are ints. All start at 0.
		 */
		private double txRate;
		private double rxRate;
		private double cpuFreqCur;
		private double memFree;
		private int clientNum;
		private double wlanTxTotal;
		private double wlanRxTotal;
		private int txUnit;
		private int rxUnit;
		private int signal;

		private int ccq;

		private int wlanTxLatency;
		private int wlanRxLatency;

		public int getTxUnit() {
			return txUnit;
		}

		public void setTxUnit(int txUnit) {
			this.txUnit = txUnit;
		}

		public int getRxUnit() {
			return rxUnit;
		}

		public void setRxUnit(int rxUnit) {
			this.rxUnit = rxUnit;
		}

		public double getTxRate() {
			return txRate;
		}

		public void setTxRate(double txRate) {
			this.txRate = txRate;
		}

		public double getRxRate() {
			return rxRate;
		}

		public void setRxRate(double rxRate) {
			this.rxRate = rxRate;
		}

		public double getCpuFreqCur() {
			return cpuFreqCur;
		}

		public void setCpuFreqCur(double cpuFreqCur) {
			this.cpuFreqCur = cpuFreqCur;
		}

		public double getMemFree() {
			return memFree;
		}

		public void setMemFree(double memFree) {
			this.memFree = memFree;
		}

		public int getClientNum() {
			return clientNum;
		}

		public void setClientNum(int clientNum) {
			this.clientNum = clientNum;
		}

		public double getWlanTxTotal() {
			return wlanTxTotal;
		}

		public void setWlanTxTotal(double wlanTxTotal) {
			this.wlanTxTotal = wlanTxTotal;
		}

		public double getWlanRxTotal() {
			return wlanRxTotal;
		}

		public void setWlanRxTotal(double wlanRxTotal) {
			this.wlanRxTotal = wlanRxTotal;
		}

		public int getSignal() {
			return signal;
		}

		public void setSignal(int signal) {
			this.signal = signal;
		}

		public int getCcq() {
			return ccq;
		}

		public void setCcq(int ccq) {
			this.ccq = ccq;
		}

		public int getWlanTxLatency() {
			return wlanTxLatency;
		}

		public void setWlanTxLatency(int wlanTxLatency) {
			this.wlanTxLatency = wlanTxLatency;
		}

		public int getWlanRxLatency() {
			return wlanRxLatency;
		}

		public void setWlanRxLatency(int wlanRxLatency) {
			this.wlanRxLatency = wlanRxLatency;
		}


	}
	/**
	 * Holds wireless settings as ints plus one string key. Accessor names mostly follow the
	 * fields, with two exceptions callers must use as written. keyString is read and written
	 * through getKeyValue and setKeyValue, and switchTdma is written through setSwtichTdma while
	 * read through getSwitchTdma.
	 */
	public class MsgConfig {
		private int wirelessType;
		private int switchTdma;
		private int countryCode;
		private int channelWidth;
		private int channelShifting;
		private int mode;
		private int switchFreqScan;
		private int antennaGain;
		private int cableLoss;
		private int outputPower;
		private int autoRate;
		private int mxTxRate;
		private int securityLevel;
		private int authType;
		private String keyString;
		private int switchTdp;
		private int switchCdp;
		private int apIsolation;
		private int autoDistance;
		private int distance;
		private int channel;
		private int securityType;
		private int securityEncrypt;


		public int getWirelessType() {
			return wirelessType;
		}

		public void setWirelessType(int wirelessType) {
			this.wirelessType = wirelessType;
		}

		public int getSwitchTdma() {
			return switchTdma;
		}

		/**
		 * Writes switchTdma. Code that copies settings between this class and MsgSystemInfoSet
		 * must call this name here and setSwitchTdma there.
		 */
		public void setSwtichTdma(int switchTdma) {
			this.switchTdma = switchTdma;
		}

		public int getCountryCode() {
			return countryCode;
		}

		public void setCountryCode(int countryCode) {
			this.countryCode = countryCode;
		}

		public int getChannelWidth() {
			return channelWidth;
		}

		public void setChannelWidth(int channelWidth) {
			this.channelWidth = channelWidth;
		}

		public int getChannelShifting() {
			return channelShifting;
		}

		public void setChannelShifting(int channelShifting) {
			this.channelShifting = channelShifting;
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		public int getSwitchFreqScan() {
			return switchFreqScan;
		}

		public void setSwitchFreqScan(int switchFreqScan) {
			this.switchFreqScan = switchFreqScan;
		}

		public int getAntennaGain() {
			return antennaGain;
		}

		public void setAntennaGain(int antennaGain) {
			this.antennaGain = antennaGain;
		}

		public int getCableLoss() {
			return cableLoss;
		}

		public void setCableLoss(int cableLoss) {
			this.cableLoss = cableLoss;
		}

		public int getOutputPower() {
			return outputPower;
		}

		public void setOutputPower(int outputPower) {
			this.outputPower = outputPower;
		}

		public int getAutoRate() {
			return autoRate;
		}

		public void setAutoRate(int autoRate) {
			this.autoRate = autoRate;
		}

		public int getMxTxRate() {
			return mxTxRate;
		}

		public void setMxTxRate(int mxTxRate) {
			this.mxTxRate = mxTxRate;
		}

		public int getSecurityLevel() {
			return securityLevel;
		}

		public void setSecurityLevel(int securityLevel) {
			this.securityLevel = securityLevel;
		}

		public int getAuthType() {
			return authType;
		}

		public void setAuthType(int authType) {
			this.authType = authType;
		}

		public String getKeyValue() {
			return keyString;
		}

		public void setKeyValue(String keyString) {
			this.keyString = keyString;
		}

		public int getSwitchTdp() {
			return switchTdp;
		}

		public void setSwitchTdp(int switchTdp) {
			this.switchTdp = switchTdp;
		}

		public int getSwitchCdp() {
			return switchCdp;
		}

		public void setSwitchCdp(int switchCdp) {
			this.switchCdp = switchCdp;
		}

		public int getApIsolation() {
			return apIsolation;
		}

		public void setApIsolation(int apIsolation) {
			this.apIsolation = apIsolation;
		}

		public int getAutoDistance() {
			return autoDistance;
		}

		public void setAutoDistance(int autoDistance) {
			this.autoDistance = autoDistance;
		}

		public int getDistance() {
			return distance;
		}

		public void setDistance(int distance) {
			this.distance = distance;
		}

		public int getChannel() {
			return channel;
		}

		public void setChannel(int channel) {
			this.channel = channel;
		}

		public int getSecurityType() {
			return securityType;
		}

		public void setSecurityType(int securityType) {
			this.securityType = securityType;
		}

		public int getSecurityEncrypt() {
			return securityEncrypt;
		}

		public void setSecurityEncrypt(int securityEncrypt) {
			this.securityEncrypt = securityEncrypt;
		}
	}

	/**
	 * Carries a smaller settings set than MsgConfig. Its ten int fields share names with fields in
	 * MsgConfig, while deviceName, longitude and latitude exist only here. The two classes do not
	 * reference each other, so any copying between them is done by callers field by field.
	 */
	public class MsgSystemInfoSet {
		private int countryCode;
		private String deviceName;
		private String longitude;
		private String latitude;
		private int outputPower;
		private int switchTdma;
		private int autoDistance;
		private int distance;
		private int apIsolation;
		private int mode;
		private int channelWidth;
		private int mxTxRate;
		private int channel;
		
		
		public void setCountryCode(int countryCode) {
			this.countryCode = countryCode;
		}
		public int getCountryCode() {
			return this.countryCode;
		}
		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}
		public String getDeviceName() {
			return this.deviceName;
		}
		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}
		public String getLongitude() {
			return this.longitude;
		}
		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}
		public String getLatitude() {
			return this.latitude;
		}
		public void setOutputPower(int outputPower) {
			this.outputPower = outputPower;
		}
		public int getOutputPower() {
			return this.outputPower;
		}
		public void setSwitchTdma(int switchTdma) {
			this.switchTdma = switchTdma;
		}
		public int getSwitchTdma() {
			return this.switchTdma;
		}
		public void setDistance(int distance) {
			this.distance = distance;
		}
		public int getDistance() {
			return this.distance;
		}
		public void setApIsolation(int apIsolation) {
			this.apIsolation = apIsolation;
		}
		public int getApIsolation() {
			return this.apIsolation;
		}
		public void setAutoDistance(int autoDistance) {
			this.autoDistance = autoDistance;
		}
		public int getAutoDistance() {
			return this.autoDistance;
		}
		
		public int getMode() {
			return mode;
		}
		public void setMode(int mode) {
			this.mode = mode;
		}
		public int getChannelWidth() {
			return channelWidth;
		}
		public void setChannelWidth(int channelWidth) {
			this.channelWidth = channelWidth;
		}
		public int getMxTxRate() {
			return mxTxRate;
		}
		public void setMxTxRate(int mxTxRate) {
			this.mxTxRate = mxTxRate;
		}
		public int getChannel() {
			return channel;
		}
		public void setChannel(int channel) {
			this.channel = channel;
		}
		
	}
	
}
