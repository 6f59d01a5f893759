/*
 * Maps one row of the EVENT table through JPA annotations, and Hibernate reads and writes its
 * fields. Each event records when it was created, whether it is checked or unchecked, an optional
 * task type, and the rule it belongs to. It also holds the event name, event type and device name
 * as free text.
 */
package com.jaltatia.hipap.server.db.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "EVENT")
public class Event implements Serializable {
	/**
	 * Keys come from Hibernate's increment generator, which hands out the highest EVENTID seen
	 * plus one when an Event is saved.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "EVENTID", nullable = false)
	private Long eventID;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATEDATE")
	private Date createDate;

	/**
	 * Stored as the constant's name, CHECKED or UNCHECKED, so renaming an EventState constant
	 * leaves existing rows unreadable; the column rejects null.
	 */
	@Column(name = "EVENTSTATE", length = 20, nullable = false)
	@Enumerated(EnumType.STRING)
	private EventState eventState;

	/**
	 * Also stored by constant name in at most 20 characters, but unlike eventState this column may
	 * be null.
	 */
	@Column(name = "TASKTYPE", length = 20)
	@Enumerated(EnumType.STRING)
	private TaskType taskType;

	/**
	 * Loaded eagerly, so every fetched Event brings its Rule along through the RULEID foreign key.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "RULEID")
	private Rule rule;

	@Column(name = "EVENTNAME")
	private String eventName;

	@Column(name = "EVENTTYPE")
	private String eventType;

	@Column(name = "DEVICENAME")
	private String deviceName;

	public Long getEventID() {
		return eventID;
	}

	public void setEventID(Long eventID) {
		this.eventID = eventID;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public EventState getEventState() {
		return eventState;
	}

	public void setEventState(EventState eventState) {
		this.eventState = eventState;
	}

	public Rule getRule() {
		return rule;
	}

	public void setRule(Rule rule) {
		this.rule = rule;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
