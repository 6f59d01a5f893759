/*
 * Records one configuration backup of a device in DEVICECONFIGBACKUPINFO: the file's name, its
 * path, a UUID string and the time it was made. The device is referenced only by its numeric id,
 * with no JPA relation or cascade, so JPA does not remove these rows when a Device is deleted.
 */
package com.jaltatia.hipap.server.db.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "DEVICECONFIGBACKUPINFO")
public class DeviceConfigBackupInfo implements Serializable {

	/**
	 * Hibernate's increment strategy assigns configBackupID on save, and it stays null until then.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "CONFIGBACKUPID", nullable = false)
	private Long configBackupID;
	
	@Column(name = "CONFIGBACKUPFILENAME")
	private String configBackupFileName;

	/**
	 * Nullable here, unlike ChartOption's deviceID, so a backup row can be saved without a device
	 * id.
	 */
	@Column(name = "DEVICEID")
	private Long deviceID;

	/**
	 * No default is set, so createDate is null unless the caller sets it before saving.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATEDATE")
	private Date createDate;
	

	@Column(name = "CONFIGBACKUPFILEPATH")
	private String configBackupFilePath;
	

	@Column(name = "CONFIGBACKUPFILEUUID")
	private String configBackupFileUUID;
	
	public Long getConfigBackupID() {
		return configBackupID;
	}

	public void setConfigBackupID(Long configBackupID) {
		this.configBackupID = configBackupID;
	}



	public Long getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(Long deviceID) {
		this.deviceID = deviceID;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	
	public String getConfigBackupFilePath(){
		return configBackupFilePath;		
	}
	
	public void setConfigBackupFilePath(String configBackupFilePath){
		this.configBackupFilePath = configBackupFilePath;		
	}
	
	public String getConfigBackupFileUUID(){
		return configBackupFileUUID;		
	}
	
	public void setConfigBackupFileUUID(String configBackupFileUUID){
		this.configBackupFileUUID = configBackupFileUUID;		
	}

	 public String getConfigBackupFileName() {
		return configBackupFileName;
	}

	public void setConfigBackupFileName(String configBackupFileName) {
		this.configBackupFileName = configBackupFileName;
	}

}
