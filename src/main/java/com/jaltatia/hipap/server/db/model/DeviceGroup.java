/*
 * Maps a device group record to a DEVICEGROUP row with a name, description, type, UUID string and
 * JSON text field, and Hibernate assigns the id on save.
 */
package com.jaltatia.hipap.server.db.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.validator.Length;

@Entity
@Table(name = "DEVICEGROUP")
public class DeviceGroup implements Serializable {


	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "DEVICEGROUPID", nullable = false)
	private Long deviceGroupID;

	/**
	 * The name is required and validated to 1 to 50 characters; no default is set, so it must be
	 * given before saving.
	 */
	@Column(name = "DEVICEGROUPNAME", length = 50, nullable = false)
	@Length(min = 1, max = 50)
	private String deviceGroupName;
	
	@Column(name = "DESCRIPTION", length = 250)
	private String description;
	
	/**
	 * Declared with length 65535 so the column can hold long text; the string is stored without
	 * any parsing.
	 */
	@Column(name = "JSONSTRING", length = 65535)
	private String jsonString;
	
	/**
	 * Stored by GroupType constant name, so renaming a constant breaks loading rows that hold the
	 * old name.
	 */
	@Column(name = "GROUPTYPE", length = 20)
	@Enumerated(EnumType.STRING)
	private GroupType groupType;
	
	/**
	 * A plain string column of up to 128 characters; nothing here generates or checks it.
	 */
	@Column(name = "UUID", length = 128)
	private String uuid;
	
	public Long getDeviceGroupID() {
		return deviceGroupID;
	}

	public void setDeviceGroupID(Long deviceGroupID) {
		this.deviceGroupID = deviceGroupID;
	}

	public String getDeviceGroupName() {
		return deviceGroupName;
	}

	public void setDeviceGroupName(String deviceGroupName) {
		this.deviceGroupName = deviceGroupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	public GroupType getGroupType() {
		return groupType;
	}

	public void setGroupType(GroupType groupType) {
		this.groupType = groupType;
	}
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
