/*
 * Hibernate maps each field to a SCHEDULE column. The accessors are plain and check nothing, so
 * keeping period, periodDate, the hour and minute fields and cronInterval consistent is up to the
 * code that sets them.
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

/**
 * A scheduled job in the SCHEDULE table. period is -1 for a single run, 0 monthly, 1 weekly and 2
 * daily; cronInterval holds the Quartz cron expression built from it. The object travels detached
 * in the Quartz job data, so it has no lazy fields.
 */
@Entity
@Table(name = "SCHEDULE")
public class Schedule implements Serializable {
	/**
	 * Fixed at 1, so a serialized copy in the job data still reads back after compatible changes
	 * to the class. An incompatible field change needs a new number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Hibernate's increment strategy takes the highest stored id plus one inside this process. Ids
	 * stay unique only while no other process inserts rows.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "SCHEDULEID", nullable = false)
	private Long scheduleID;

	@Column(name = "SCHEDULENAME", length = 255)
	private String scheduleName;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATEDATE")
	private Date createDate;

	@Column(name = "CREATOR", length = 64)
	private String creator;

	/**
	 * Accessed as getIsActive/setIsActive, so the bean property name is isActive.
	 */
	@Column(name = "ISACTIVE")
	private boolean isActive;

	/**
	 * Stored by constant name in up to 20 characters. Renaming a TaskType constant leaves existing
	 * rows unreadable.
	 */
	@Column(name = "TASKTYPE", length = 20)
	@Enumerated(EnumType.STRING)
	private TaskType taskType;

	@Column(name = "UUID", length = 64)
	private String uuid;

	/**
	 * Starts at -1, so a schedule saved without setPeriod counts as a single run.
	 */
	@Column(name = "PERIOD")
	private int period = -1;

	/**
	 * The date, hour and minute are kept as text of 64, 8 and 8 characters. Nothing here parses or
	 * range-checks them.
	 */
	@Column(name = "PERIODDATE", length = 64)
	private String periodDate;

	@Column(name = "PERIODTIMEH", length = 8)
	private String periodTimeH;

	@Column(name = "PERIODTIMEM", length = 8)
	private String periodTimeM;

	/**
	 * A cron expression longer than 128 characters does not fit this column.
	 */
	@Column(name = "CRONINTERVAL", length = 128)
	private String cronInterval;

	/**
	 * startDate and endDate are kept as full timestamps, not just days.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "STARTDATE")
	private Date startDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "ENDDATE")
	private Date endDate;

	/**
	 * Holds the task JSON text, sized for up to 65535 characters.
	 */
	@Column(name = "TASKJSONSTRING", length = 65535)
	private String taskJsonString;

	public Long getScheduleID() {
		return scheduleID;
	}

	public void setScheduleID(Long scheduleID) {
		this.scheduleID = scheduleID;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getPeriodDate() {
		return periodDate;
	}

	public void setPeriodDate(String periodDate) {
		this.periodDate = periodDate;
	}

	public String getPeriodTimeH() {
		return periodTimeH;
	}

	public void setPeriodTimeH(String periodTimeH) {
		this.periodTimeH = periodTimeH;
	}

	public String getPeriodTimeM() {
		return periodTimeM;
	}

	public void setPeriodTimeM(String periodTimeM) {
		this.periodTimeM = periodTimeM;
	}

	public String getCronInterval() {
		return cronInterval;
	}

	public void setCronInterval(String cronInterval) {
		this.cronInterval = cronInterval;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getTaskJsonString() {
		return taskJsonString;
	}

	public void setTaskJsonString(String taskJsonString) {
		this.taskJsonString = taskJsonString;
	}
}
