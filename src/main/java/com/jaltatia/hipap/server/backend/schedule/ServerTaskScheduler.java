/*
 * Wraps one Quartz scheduler and turns stored Schedule rows into job and trigger pairs for the
 * discovery, reboot, upgrade and manage jobs. setJobAndTrigger builds both into instance fields
 * that setSchedule, setScheduleFromDB and runScheduleNow read straight after the call, so each
 * build must be followed directly by its use. The same object keeps a synchronized list of device
 * IDs that running tasks have reserved. shutdown stops the scheduler and clears the singleton, so
 * a later getInstance builds and initialises a new one.
 */
package com.jaltatia.hipap.server.backend.schedule;

import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.ScheduleDAO;
import com.jaltatia.hipap.server.db.model.Schedule;
import com.jaltatia.hipap.server.db.model.TaskType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *           this is a singleton class
 *           NOTE:
 *           it is lazily initialized; the synchronized keyword on the
 *           getInstance method keeps the initialization thread-safe.
 */
public class ServerTaskScheduler {
	/**
	 * The instance is held until shutdown clears it; getInstance then creates a new instance with
	 * its own scheduler.
	 */
	private static ServerTaskScheduler serverTaskScheduler;

	public static synchronized ServerTaskScheduler getInstance() {
		if (null == serverTaskScheduler) {
			serverTaskScheduler = new ServerTaskScheduler();
		}
		return serverTaskScheduler;
	}
	
	/**
	 * 已经占用的设备ID
	 */
	private List<Long> busyDevices;
	
	/**
	 * Reserves all the IDs only when none is already reserved. On the first busy ID it returns
	 * false and reserves nothing, and both the check and the reservation run under the object
	 * lock.
	 */
	public synchronized boolean devicesAreFree(List<Long> deviceIDs){
		for(long deviceID : deviceIDs){
			if(busyDevices.contains(deviceID)){
				return false;
			}
		}
		busyDevices.addAll(deviceIDs);
		return true;
	}
	
	/**
	 * 任务结束，释放该任务占用的设备
	 * @param deviceIDs
	 */
	public synchronized void freeDevice(List<Long> deviceIDs){
		// removeAll drops every copy of each ID, so an ID that was listed twice when reserved is
		// freed by one call.
		busyDevices.removeAll(deviceIDs);
	}

	private Logger logger = LoggerFactory.getLogger(ServerTaskScheduler.class);
	private Scheduler scheduler;
	private ScheduleDAO scheduleDAO;
	private Trigger trigger = null;
	private JobDetail job = null;
	
	public ServerTaskScheduler() {
		logger.info("init scheduler");
		initScheduler();
	}

	/**
	 * If the factory fails, the error is logged and scheduler stays null; start and close check
	 * for that, and the busy list is created either way.
	 */
	private void initScheduler() {
		SchedulerFactory sf = new StdSchedulerFactory();
		try {
			scheduler = sf.getScheduler();
		} catch (SchedulerException e) {
			logger.error("server scheduler init failed!");
			logger.error(ExceptionUtil.getException(e));
		}
		busyDevices = new ArrayList<Long>(); 
	}

	public Date setSchedule(JobDetail job, Trigger trigger) throws SchedulerException	{
		return scheduler.scheduleJob(job,trigger);
	}
	
	/**
	 * Inactive schedules, and task types that leave no job built, give null instead of a first
	 * fire time.
	 */
	public Date setSchedule(Schedule schedule) throws Exception	{
		if(!schedule.getIsActive()){
			return null;
		}
		setJobAndTrigger(schedule);
		if(null==job||null==trigger){
			return null;
		}
		return scheduler.scheduleJob(job,trigger);
	}
	
	public Scheduler getScheduler() {
		return scheduler;
	}

	public void start() throws SchedulerException {
		if (null != scheduler) {
			scheduler.start();
		}
	}
	
	// initialize job and trigger's entity
	public void setJobAndTrigger(Schedule schedule) throws Exception {
		// Both fields are cleared first, so a type that builds no job, such as PING, leaves job
		// null for the caller's check instead of keeping the previous schedule's job.
		trigger = null;
		job = null;
		Date dateNow  = new Date();
		// Without an end date or a cron expression, the trigger fires once, starting and ending at
		// the start date. Otherwise a cron trigger runs from the start date to the end date, and
		// missed fires are not made up.
		if(null==schedule.getEndDate()||null==schedule.getCronInterval()){	
			trigger = TriggerBuilder
					.newTrigger()
					.withIdentity(
							"trigger-" + schedule.getScheduleName().trim()
									+ schedule.getScheduleID(),
							"group-" + schedule.getTaskType().name())
					.startAt(schedule.getStartDate())
					.endAt(schedule.getStartDate()).build();
		}else{				
			logger.info("trigger,"+"start"+schedule.getStartDate().toString()+",end"+schedule.getEndDate().toString());
			
			trigger = TriggerBuilder
					.newTrigger()
					.withIdentity(
							"trigger-" + schedule.getScheduleName().trim()
									+ schedule.getScheduleID(),
							"group-" + schedule.getTaskType().name())
					.startAt(schedule.getStartDate())
					.endAt(schedule.getEndDate())
					.withSchedule(CronScheduleBuilder.cronSchedule(schedule
							.getCronInterval()).withMisfireHandlingInstructionDoNothing())
					.build();		
		}
		
		// Job and trigger names share one pattern: a schedule " Nightly " with ID 7 and type
		// REBOOT gets job "job-Nightly7" in group "group-REBOOT", and runScheduleNow rebuilds this
		// key to find the job.
		if (schedule.getTaskType() == TaskType.DISCOVERY) {
			job = JobBuilder
					.newJob(DiscoveryJob.class)
					.withIdentity(
							"job-" + schedule.getScheduleName().trim()
									+ schedule.getScheduleID(),
							"group-" + schedule.getTaskType().name()).build();
			// The Schedule object itself travels in the job data map under "schedule", where the
			// job classes read it.
			job.getJobDataMap().put("schedule", schedule);
		} else if (schedule.getTaskType() == TaskType.PING) {
			// ping job do not use yet
		} else if (schedule.getTaskType() == TaskType.REBOOT) {
			job = JobBuilder
					.newJob(RebootJob.class)
					.withIdentity(
							"job-" + schedule.getScheduleName().trim()
									+ schedule.getScheduleID(),
							"group-" + schedule.getTaskType().name()).build();
			job.getJobDataMap().put("schedule", schedule);
		} else if (schedule.getTaskType() == TaskType.UPGRADE) {
			job = JobBuilder
					.newJob(UpgradeJob.class)
					.withIdentity(
							"job-" + schedule.getScheduleName().trim()
									+ schedule.getScheduleID(),
							"group-" + schedule.getTaskType().name()).build();
			job.getJobDataMap().put("schedule", schedule);
		
		} else if (schedule.getTaskType() == TaskType.MANAGE) {
			job = JobBuilder
					.newJob(ManageJob.class)
					.withIdentity(
							"job-" + schedule.getScheduleName().trim()
									+ schedule.getScheduleID(),
							"group-" + schedule.getTaskType().name()).build();
			job.getJobDataMap().put("schedule", schedule);
		
		} else {
			logger.error("there is no such task type, TaskType = "+ schedule.getTaskType().name());
		}

	}

	public void close() throws SchedulerException {
		if (null != scheduler) {
			// shutdown(true) waits for running jobs to finish; unlike shutdown(), this method
			// leaves the singleton and the DAO in place.
			scheduler.shutdown(true);
		}
	}

	public void setScheduleFromDB() throws Exception {

		EntityManager em = DatabaseManager.getInstance()
				.getEntityManagerFactory().createEntityManager();
		// The DAO and its EntityManager stay open in the field until closeDAO or shutdown closes
		// them.
		scheduleDAO = new ScheduleDAO(em);
		List<Schedule> scheduleList = scheduleDAO.getScheduleList();

		if(null==scheduleList||scheduleList.size()==0){
			// 如果数据库无保存定时任务，则直接返回
			logger.info("Load database, schedule table is empty.");
			return;
		}

		for(Schedule schedule: scheduleList){
				if(!schedule.getIsActive()){
					continue;
				}
				Date dateNow  = new Date();
				// Inactive schedules and schedules whose end date has passed are not armed; a
				// schedule with no end date is loaded whenever it is active.
				if(null!=schedule.getEndDate()&&schedule.getEndDate().before(dateNow)){
					continue;
				}
				logger.info("setScheduleFromDB:"+schedule.getScheduleName()+"["
						+schedule.getStartDate()+"-"+schedule.getEndDate()+"]");
				logger.info("setScheduleFromDB:"+schedule.getCronInterval());
				setJobAndTrigger(schedule);
				if(null==job||null==trigger){
					continue;
				}
				scheduler.scheduleJob(job, trigger);
		}
	}
	
	public void runScheduleNow(Schedule schedule) throws SchedulerException {
		logger.info("runScheduleNow"); 
		String jobName = "job-" + schedule.getScheduleName().trim()+schedule.getScheduleID(); 
		String jobGroup = "group-" + schedule.getTaskType().name();
		JobKey jobkey = new JobKey(jobName, jobGroup); 
		try {
			// A job already in the scheduler is fired at once through its key, on top of its
			// normal trigger.
			if (scheduler.checkExists(jobkey)) {
				scheduler.triggerJob(jobkey);
			} else {
				// Not armed (inactive or ended): its job is built and fired once now under a trigger
				// of its own, and leaves the scheduler after it has run.
				setJobAndTrigger(schedule);
				scheduler.scheduleJob(job, TriggerBuilder.newTrigger()
						.withIdentity("now-" + jobName, jobGroup).startNow().build());
			}
			logger.info("Job-" + schedule.getScheduleName() + schedule.getScheduleID()+" is fired!");
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Run schedule failed! JobName = job-" + schedule.getScheduleName().trim()+schedule.getScheduleID();
			logger.error(msg);
			throw new SchedulerException(msg);
		}
	}
	
	public void closeDAO() {
		if (scheduleDAO != null) {
			scheduleDAO.close();
		}
	}
	
	public void shutdown() throws Exception{
		if(scheduleDAO!=null){
			scheduleDAO.close();
		}
	    if (scheduler!=null&&!scheduler.isShutdown()) {  
	    	scheduler.shutdown(true);
	    	// The instance is dropped only when a live scheduler was shut down; a later call on
	    	// the same object finds it already shut down and skips this block.
	    	serverTaskScheduler = null;
	    	logger.info("Server Task Scheduler is shutting down...");
	    }   
    }  
}
