/*
 * Maps one row of the FIRMWAREINFO table, describing an uploaded firmware file. It holds the
 * file's name, version, hardware and machine type, who uploaded it and when, its build date, an
 * MD5 value, a description, an active flag, and the file's storage path and UUID. Hibernate reads
 * and writes the annotated fields, and the getters and setters pass values through unchanged.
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
import org.hibernate.validator.Length;

@Entity
@Table(name = "FIRMWAREINFO")
public class FirmwareInfo implements Serializable {
	/**
	 * Keys come from Hibernate's increment generator, which assigns the highest FIRMWAREINFOID
	 * seen plus one on save.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "FIRMWAREINFOID", nullable = false)
	private Long firmwareInfoID;

	@Column(name = "FIRMWAREFILENAME", nullable = false)
	@Length(min = 2)
	private String firmwareFileName;

	@Column(name = "VERSION")
	private String version;

	@Column(name = "HARDWARE")
	private String hardware;

	@Column(name = "UPLOADER")
	private String uploader;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "UPLOADDATE")
	private Date uploadDate;

	/**
	 * Kept as text, unlike uploadDate, which is a timestamp column; no date format is enforced
	 * here.
	 */
	@Column(name = "BUILDDATE")
	private String buildDate;

	@Column(name = "MACHINETYPE")
	private String machineType;

	@Column(name = "MD5")
	private String MD5;

	@Column(name = "DESCRIPTION", length = 250)
	private String description;

	/**
	 * A Boolean wrapper, so a row may hold null as well as true or false, and unboxing a null
	 * value to boolean throws NullPointerException.
	 */
	@Column(name = "ISACTIVE")
	private Boolean isActive;

	/**
	 * Declared with length 65535, the largest column in this entity, so paths far longer than the
	 * default column length still fit.
	 */
	@Column(name = "FIRMWAREFILEPATH", length = 65535)
	private String firmwareFilePath;

	@Column(name = "FIRMWAREFILEUUID", length = 250)
	private String firmwareFileUUID;

	public Long getFirmwareInfoID() {
		return firmwareInfoID;
	}

	public void setFirmwareInfoID(Long firmwareInfoID) {
		this.firmwareInfoID = firmwareInfoID;
	}

	public String getFirmwareFileName() {
		return firmwareFileName;
	}

	public void setFirmwareFileName(String firmwareFileName) {
		this.firmwareFileName = firmwareFileName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getHardware() {
		return hardware;
	}

	public void setHardware(String hardware) {
		this.hardware = hardware;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public String getUploader() {
		return uploader;
	}

	public void setUploader(String uploader) {
		this.uploader = uploader;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}

	public String getMD5() {
		return MD5;
	}

	/**
	 * The parameter is named mD5 because the field itself is MD5, so the assignment needs no this
	 * prefix to reach the field.
	 */
	public void setMD5(String mD5) {
		MD5 = mD5;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public String getFirmwareFilePath() {
		return firmwareFilePath;
	}

	public void setFirmwareFilePath(String firmwareFilePath) {
		this.firmwareFilePath = firmwareFilePath;
	}

	public String getFirmwareFileUUID() {
		return firmwareFileUUID;
	}

	public void setFirmwareFileUUID(String firmwareFileUUID) {
		this.firmwareFileUUID = firmwareFileUUID;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(String buildDate) {
		this.buildDate = buildDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMachineType() {
		return machineType;
	}

	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}

}
