/*
 * Hibernate maps the fields to TASK. The device ids go into a separate TASK_DEVICELIST table that
 * is loaded together with the task. The accessors do no checks, so the state, progress and finish
 * date stay consistent only through the code that updates them.
 */
package com.jaltatia.hipap.server.db.model;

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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;

/**
 * A run of a job (discovery, ping, reboot, upgrade, manage ...) in the TASK table: its state, how
 * far it is (processing, in percent), the devices it works on and its result as JSON text.
 */
@Entity
@Table(name = "TASK")
public class Task implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The increment strategy computes max id plus one inside this process, so ids stay unique only
	 * while this process alone inserts tasks.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "TASKID", nullable = false)
	private Long taskID;

	@Column(name = "TASKNAME", length = 255)
	private String taskName;

	@Column(name = "CREATOR", length = 64)
	private String creator;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATEDATE")
	private Date createDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "FINISHDATE")
	private Date finishDate;

	/**
	 * Both enums are stored by constant name in 20 characters. Renaming a TaskType or TaskState
	 * constant leaves existing rows unreadable.
	 */
	@Column(name = "TASKTYPE", length = 20)
	@Enumerated(EnumType.STRING)
	private TaskType taskType;

	@Column(name = "TASKSTATE", length = 20)
	@Enumerated(EnumType.STRING)
	private TaskState taskState;

	@Column(name = "UUID", length = 64)
	private String uuid;

	/**
	 * An int that is 0 for a new task. Nothing here keeps it within 0 to 100.
	 */
	@Column(name = "PROCESSING")
	private int processing;

	/**
	 * The Java field is interval but the column is TASKINTERVAL. HQL queries use the first name
	 * and native SQL the second.
	 */
	@Column(name = "TASKINTERVAL")
	private double interval;

	/**
	 * EAGER loading fills the list while the session is open, so it can be read after the task is
	 * detached. Each element is one row with the task's TASKID in TASK_TASKID and a device id in
	 * DEVICELIST.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "TASK_DEVICELIST",
			joinColumns = @JoinColumn(name = "TASK_TASKID",
					table = "TASK", referencedColumnName = "TASKID"))
	@Column(name = "DEVICELIST")
	private List<Long> deviceList = new ArrayList<Long>();

	@Column(name = "TASKJSONSTRING", length = 65535)
	private String taskJsonString;

	public Long getTaskID() {
		return taskID;
	}

	public void setTaskID(Long taskID) {
		this.taskID = taskID;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public TaskState getTaskState() {
		return taskState;
	}

	public void setTaskState(TaskState taskState) {
		this.taskState = taskState;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getProcessing() {
		return processing;
	}

	public void setProcessing(int processing) {
		this.processing = processing;
	}

	public double getInterval() {
		return interval;
	}

	public void setInterval(double interval) {
		this.interval = interval;
	}

	/**
	 * Returns the live collection. While the task is managed, adding or removing ids here changes
	 * TASK_DEVICELIST on the next flush.
	 */
	public List<Long> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<Long> deviceList) {
		this.deviceList = deviceList;
	}

	public String getTaskJsonString() {
		return taskJsonString;
	}

	public void setTaskJsonString(String taskJsonString) {
		this.taskJsonString = taskJsonString;
	}
}
