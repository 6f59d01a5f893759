/*
 * Maps a row of CHARTOPTION holding one chart-option string for the device whose id is in
 * deviceID, and Hibernate assigns id on save.
 */
package com.jaltatia.hipap.server.db.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "CHARTOPTION")
public class ChartOption implements Serializable, Cloneable{

	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "ID", nullable = false)
	private Long id;
	
	/**
	 * A plain id column, not a JPA relation, so loading this row does not load the Device.
	 */
	@Column(name = "DEVICEID", nullable = false)
	private Long deviceID;
	
	@Column(name = "CHAROPTIONSTRING")
	private String charOptionString;
	
	public void setDeviceID(Long id) {
		deviceID = id;
	}

	public Long getDeviceID() {
		return deviceID;
	}
	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
	
	/**
	 * The string is stored as given, with no parsing or check that it is JSON.
	 */
	public void setCharOptions(String jsonString) {
		charOptionString = jsonString;
	}

	public String getCharOptions() {
		return charOptionString;
	}	
}
