/*
 * Maps one row of the LOG table: a creation time, a required event category, and two free-text
 * bodies, one for the log message and one for device details. Plain getters and setters move
 * values to and from the fields that Hibernate persists.
 */
package com.jaltatia.hipap.server.db.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "LOG")
public class Log implements Serializable {

	/**
	 * Keys come from Hibernate's increment generator, which assigns the highest LOGID seen plus
	 * one at save time.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "LOGID", nullable = false)
	private Long logID;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATEDATE")
	private Date createDate;

	/**
	 * Stored as the LogEventType constant name in at most 20 characters and never null, so
	 * renaming a constant leaves existing rows unreadable.
	 */
	@Column(name = "EVENTTYPE", length = 20, nullable = false)
	@Enumerated(EnumType.STRING)
	private LogEventType eventType;

	@Column(name = "LOGSTRING", length = 65535)
	private String logString;

	/**
	 * Capped at 10240 characters, well below the 65535 allowed for logString.
	 */
	@Column(name = "DEVICESTRING", length = 10240)
	private String deviceString;

	public Long getLogID() {
		return logID;
	}

	public void setLogID(Long logID) {
		this.logID = logID;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public LogEventType getEventType() {
		return eventType;
	}

	public void setEventType(LogEventType eventType) {
		this.eventType = eventType;
	}

	public String getLogString() {
		return logString;
	}

	public void setLogString(String logString) {
		this.logString = logString;
	}

	public String getDeviceString() {
		return deviceString;
	}

	public void setDeviceString(String deviceString) {
		this.deviceString = deviceString;
	}

}
