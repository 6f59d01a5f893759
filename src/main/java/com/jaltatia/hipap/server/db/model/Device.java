/*
 * Maps one managed device to a DEVICE row, plus a DEVICE_IPADDRLIST table for its address list,
 * and also carries live statistics that JPA never writes. The constructor gives most columns a
 * non-null default and the state UNMANAGED. The SSH password passes through AES on every set and
 * get, so the field holds what encrypt returned and callers get what decrypt returns. Fields
 * marked @Transient, such as rates, latency and the disconnecting flag, live only on this instance
 * and return to the constructor's defaults whenever the row is reloaded.
 */
package com.jaltatia.hipap.server.db.model;

import com.jaltatia.hipap.server.backend.util.AES;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.PostUpdate;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.validator.Length;

@Entity
@Table(name = "DEVICE")
public class Device implements Serializable, Cloneable {
	/**
	 * JPA invokes these before and after each update is flushed; both bodies are empty, so they
	 * change nothing.
	 */
	@PreUpdate
	public void preUpdate() {
	}
	@PostUpdate
	public void postUpdate() {
	}
	
	/**
	 * Object.clone makes a shallow copy, so the copy shares the same ipAddrList and Date objects,
	 * and changing the list through one instance changes it for both. The catch cannot fire,
	 * because the class implements Cloneable.
	 */
	public Object clone() {
		Object copy = null;
		try{
			copy = super.clone();
		} catch(CloneNotSupportedException e){
			e.printStackTrace();
		}
		return copy;
	}

	/**
	 * Hibernate also calls this no-argument constructor when it loads a row, so these values are
	 * what transient fields hold after each load, while persisted fields are then overwritten from
	 * the row. sshPassword is assigned directly here, not through setSshPassword, so the empty
	 * string is stored without going through AES. Signal and ccq start at -1, while the other
	 * counters start at 0.
	 */
	public Device() {
		description = "";
		deviceState = DeviceState.UNMANAGED;  
		essid = "";
		rootAPEssid = "";
		rootAPBssid = "";
		host = "";
		ipAddress = "";
		ipAddrList = new ArrayList<String>();
		lastConnectTime = new Date();  
		latitude = "";
		longitude = "";
		macAddress = null;
		machine_code = "";
		manage_protocol = 0;
		org_code = 0;
		port_id = "";
		product = "";
		region_code = "";
		sshPassword = "";
		sshUsername = "admin";
		sshPort = 22;
		uplinkType = UplinkType.WIRED;
		version = "";
		webUIPort = 80;
		wirelessMode = 0;
		cpuMax = 0;
		memTotal = 0;
		Signal = -1;
		ccq = -1;
		upgradeCount = 0;
		// Same form that setTmpVersion produces from a byte, here the value 1.
		tmpVerion = "1";
		disconnecting = 0;
	}

	/**
	 * Hibernate's increment strategy takes the next id after the highest one in DEVICE, so
	 * deviceID stays null until the first save.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "DEVICEID", nullable = false)
	private Long deviceID;

	/**
	 * Validation limits the name to 1 to 50 characters, matching the column length; the field
	 * initializer runs before the constructor body, so every new device starts with this name.
	 */
	@Column(name = "DEVICENAME", length = 50, nullable = false)
	@Length(min = 1, max = 50)
	private String deviceName = "New Device";

	/**
	 * Must be unique across devices; the constructor leaves it null.
	 */
	@Column(name = "MACADDRESS", unique = true, length = 20)
	private String macAddress;

	@Column(name = "IPADDRESS", length = 20)
	private String ipAddress;

	@Column(name = "PRODUCT", length = 50)
	private String product;

	@Column(name = "SSHUSERNAME", length = 50)
	private String sshUsername;

	/**
	 * Holds the value stored by setSshPassword, so reading this field directly gives the stored
	 * form, not what getSshPassword returns.
	 */
	@Column(name = "SSHPASSWORD", length = 100)
	private String sshPassword;
	
	@Column(name = "SSHPORT")
	private Integer sshPort;
	
	@Column(name = "DESCRIPTION", length = 250)
	private String description;

	/**
	 * Stored by constant name, so renaming an UplinkType constant breaks loading rows that hold
	 * the old name.
	 */
	@Column(name = "UPLINKTYPE", length = 20)
	@Enumerated(EnumType.STRING)
	private UplinkType uplinkType;

	@Column(name = "LONGITUDE", length = 20)
	private String longitude;

	@Column(name = "LATITUDE", length = 20)
	private String latitude;
	
	@Column(name = "WIRELESSMODE")
	private int wirelessMode;

	@Column(name = "ESSID", length = 50)
	private String essid;	
	
	@Column(name = "WEBUIPORT")
	private Integer webUIPort;

	@Column(name = "VERSION", length = 50)
	private String version;

	/**
	 * Set when the object is built, including when Hibernate builds one to load a row, after which
	 * the stored value replaces it.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATEDATE")
	private Date createDate = new Date();
	
	/**
	 * Stored by constant name, so renaming a DeviceState constant breaks loading rows that hold
	 * the old name.
	 */
	@Column(name = "DEVICESTATE", length = 20)
	@Enumerated(EnumType.STRING)
	private DeviceState deviceState;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "LASTCONNECTTIME")
	private Date lastConnectTime;	
	
	@Column(name = "ORG_CODE")
	private int org_code;
	
	@Column(name = "MACHINE_CODE")
	private String machine_code;

	@Column(name = "REGION_CODE")
	private String region_code;

	@Column(name = "PORT_ID")
	private String port_id;
	
	@Column(name = "MANAGE_PROTOCOL")
	private byte manage_protocol;
	
	@Column(name = "HOST")
	private String host;
	
	/**
	 * Loaded together with the device, from DEVICE_IPADDRLIST rows keyed by DEVICE_DEVICEID, with
	 * one row per list entry.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name="DEVICE_IPADDRLIST",
                       joinColumns=@JoinColumn(name="DEVICE_DEVICEID",
                                   table="DEVICE", referencedColumnName="DEVICEID"))
	@Column(name = "IPADDRLIST")
	private List<String> ipAddrList;
	
	@Column(name = "MEMTOTAL")
	private int memTotal;
	
	@Column(name = "CPUMAX")
	private int cpuMax;
		
	@Column(name = "UPGRADECOUNT")
	private int upgradeCount;
	
	@Column(name = "ROOTAPESSID", length = 50)
	private String rootAPEssid;
	
	@Column(name = "ROOTAPBSSID", length = 50)
	private String rootAPBssid;
	
	@Column(name = "ROOTAPBSSIDCACHED", length = 50)
	private String rootAPBssidCached;
	
	@Column(name = "TMPVERSION")
	private String tmpVerion;
	
	/**
	 * The column allows 32 characters and the constructor sets no default, so it is null until
	 * setOriginalDeviceName is called.
	 */
	@Column(name = "ORIGIALDEVICENAME", length = 32)
	@Length(min = 1, max = 32)
	private String originalDeviceName;
	
	@Transient
	private int Signal;
	
	@Transient
	private Double txRate;

	@Transient
	private Double rxRate;
	
	@Transient
	private Double txTotal;
	
	@Transient
	private Double rxTotal;
	
	@Transient
	private double cpuCurrent;
	
	@Transient
	private double memFree;
	
	@Transient
	private int clientNum;
	
	@Transient
	private int ccq;
	
	@Transient
	private int txLatency;
	
	@Transient
	private int rxLatency;
	
	@Transient
	private int processing;
	
	/**
	 * An Integer set to 0 by the constructor; its accessors are synchronized, so a value set by
	 * one thread is seen by another's get on the same instance.
	 */
	@Transient
	private Integer disconnecting;
	
	/**
	 * Not persisted, so it is null after each reload until setOldState is called.
	 */
	@Transient
	private DeviceState oldState;
	
	public Long getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(Long deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getSshUsername() {
		return sshUsername;
	}

	public void setSshUsername(String sshUsername) {
		this.sshUsername = sshUsername;
	}

	public String getSshPassword() {
		// Each call builds a new AES and decrypts; if decrypt throws, the stored string is
		// returned as is, so the caller never gets an exception.
		try {
			return new AES().decrypt(sshPassword);
		} catch (Exception e) {
			return sshPassword;
		}
	}

	public void setSshPassword(String password) {
		// If encrypt throws, the password is stored as given; getSshPassword later tries to
		// decrypt it and returns it unchanged if that throws.
		try {
			sshPassword =  new AES().encrypt(password);
		} catch (Exception e) {
			sshPassword = password;
		}		
	}
	
	public Integer getSshPort() {
		return sshPort;
	}

	public void setSshPort(Integer sshPort) {
		this.sshPort = sshPort;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public UplinkType getUplinkType() {
		return uplinkType;
	}

	public void setUplinkType(UplinkType uplinkType) {
		this.uplinkType = uplinkType;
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
		
	public int getWirelessMode() {
		return wirelessMode;
	}

	public void setWirelessMode(int wirelessMode) {
		this.wirelessMode = wirelessMode;
	}

	public String getEssid() {
		return essid;
	}

	public void setEssid(String essid) {
		this.essid = essid;
	}
	
	public String getRootAPEssid() {
		return rootAPEssid;
	}

	public void setRootAPEssid(String rootAPEssid) {
		this.rootAPEssid = rootAPEssid;
	}	

	public Integer getWebUIPort() {	
		return webUIPort;
	}

	public void setWebUIPort(Integer port) {		
		this.webUIPort = port;
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}	
	
	public DeviceState getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(DeviceState deviceState) {
		this.deviceState = deviceState;
	}

	public Date getLastConnectTime() {
		return lastConnectTime;
	}

	public void setLastConnectTime(Date lastConnectTime) {
		this.lastConnectTime = lastConnectTime;
	}
	
	public int getOrg_code() {
		return org_code;
	}

	public void setOrg_code(int org_code) {
		this.org_code = org_code;
	}

	public String getMachine_code() {
		return machine_code;
	}

	public void setMachine_code(String machine_code) {
		this.machine_code = machine_code;
	}

	public String getRegion_code() {
		return region_code;
	}

	public void setRegion_code(String region_code) {
		this.region_code = region_code;
	}

	public String getPort_id() {
		return port_id;
	}

	public void setPort_id(String port_id) {
		this.port_id = port_id;
	}
	
	public byte getManage_protocol() {
		return manage_protocol;
	}

	public void setManage_protocol(byte manage_protocol) {
		this.manage_protocol = manage_protocol;
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
	/**
	 * Returns the list held by this entity, not a copy, so changes made through it reach the
	 * persisted collection.
	 */
	public List<String> getIpAddrList() {
		return ipAddrList;
	}

	public void setIpAddrList(List<String> ipAddrList) {
		this.ipAddrList = ipAddrList;
	}

	public int getSignal() {
		return Signal;
	}

	public void setSignal(int Signal) {
		this.Signal = Signal;
	}

	public Double getTxRate() {
		return txRate;
	}

	public void setTxRate(Double txRate) {
		this.txRate = txRate;
	}

	public Double getRxRate() {
		return rxRate;
	}

	public void setRxRate(Double rxRate) {
		this.rxRate = rxRate;
	}

	public Double getTxTotal() {
		return txTotal;
	}

	public void setTxTotal(Double txTotal) {
		this.txTotal = txTotal;
	}

	public Double getRxTotal() {
		return rxTotal;
	}

	public void setRxTotal(Double rxTotal) {
		this.rxTotal = rxTotal;
	}
	
	public int getCpuMax() {
		return cpuMax;
	}

	public void setCpuMax(int cpuMax) {
		this.cpuMax = cpuMax;
	}	
	
	public int getMemTotal() {
		return memTotal;
	}

	public void setMemTotal(int memTotal) {
		this.memTotal = memTotal;
	}

	public int getClientNum() {
		return clientNum;
	}

	public void setClientNum(int clientNum) {
		this.clientNum = clientNum;
	}

	public int getCcq() {
		return ccq;
	}

	public void setCcq(int ccq) {
		this.ccq = ccq;
	}

	public int getTxLatency() {
		return txLatency;
	}

	public void setTxLatency(int txLatency) {
		this.txLatency = txLatency;
	}

	public int getRxLatency() {
		return rxLatency;
	}

	public void setRxLatency(int rxLatency) {
		this.rxLatency = rxLatency;
	}

	public int getProcessing() {
		return processing;
	}

	public void setProcessing(int processing) {
		this.processing = processing;
	}

	public double getCpuCurrent() {
		return cpuCurrent;
	}

	public void setCpuCurrent(double cpuCurrent) {
		this.cpuCurrent = cpuCurrent;
	}

	public double getMemFree() {
		return memFree;
	}

	public void setMemFree(double memFree) {
		this.memFree = memFree;
	}
	
	public int getUpgradeCount() {
		return upgradeCount;
	}

	public void setUpgradeCount(int upgradeCount) {
		this.upgradeCount = upgradeCount;
	}
	
	public String getTmpVersion() {
		return tmpVerion;
	}
	
	/**
	 * Stores the byte's decimal text, so 5 becomes "5" and -1 becomes "-1"; getTmpVersion returns
	 * that string, and the constructor's default "1" has the same form.
	 */
	public void setTmpVersion(byte upgradeStatus) {
		this.tmpVerion = String.valueOf(upgradeStatus);	
	}
	
	public String getOriginalDeviceName() {
		return originalDeviceName;
	}

	public void setOriginalDeviceName(String originalDeviceName) {
		this.originalDeviceName = originalDeviceName;
	}
	
	/**
	 * Synchronized on this Device, so the lock is per instance; a clone has its own lock and its
	 * own reference to the value.
	 */
	public synchronized void setDisconnecting(Integer disconnecting) {
		this.disconnecting = disconnecting;
	}

	public synchronized Integer getDisconnecting() {
		return disconnecting;
	}
	
	public void setOldState(DeviceState state) {
		this.oldState = state;
	}

	public DeviceState getOldState() {
		return this.oldState;
	}

	public void setRootAPBssid(String rootAPBssid) {
		this.rootAPBssid = rootAPBssid;
	}
	
	public String getRootAPBssid() {
		return this.rootAPBssid;
	}
	
	public void setRootAPBssidCached(String rootAPBssidCached) {
		this.rootAPBssidCached = rootAPBssidCached;
	}
	
	public String getRootAPBssidCached() {
		return this.rootAPBssidCached;
	}
}
