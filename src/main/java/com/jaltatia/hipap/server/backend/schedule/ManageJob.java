/*
 * Quartz job for a scheduled manage task. It reads device IDs from the schedule's task JSON, loads
 * the matching devices, waits until they are free, and starts a connection handler for each device
 * that has none registered. It then records a completed MANAGE task through a log event and a
 * database row, and finally frees the devices.
 */
package com.jaltatia.hipap.server.backend.schedule;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.LogService;
import com.jaltatia.hipap.server.backend.service.ManageDeviceHandler;
import com.jaltatia.hipap.server.backend.service.RL;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.workthread.ManageDeviceThreadPool;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.TaskDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.Schedule;
import com.jaltatia.hipap.server.db.model.Task;
import com.jaltatia.hipap.server.db.model.TaskState;
import com.jaltatia.hipap.server.db.model.TaskType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ManageJob extends AbstractJob {
	private Logger logger = LoggerFactory.getLogger(ManageJob.class);
	private LogService log;

	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		JobDataMap data = context.getJobDetail().getJobDataMap();

		Schedule schedule = (Schedule) data.get("schedule");
		
		// Each firing gets a fresh UUID, which is copied into the task below so the stored task
		// and this run share one key.
		schedule.setUuid(UUID.randomUUID().toString());	

		JSONObject jso = JSONObject.fromObject(schedule.getTaskJsonString());

		// The task JSON must hold a "deviceIDList" array of numeric IDs, for example
		// {"deviceIDList":[3,7]}.
		JSONArray js_deviceID_List = jso.getJSONArray("deviceIDList");
		
		// One EntityManager backs both DAOs, so the device lookups and the task insert share one
		// persistence context.
		EntityManager em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
		Task manageTask = new Task();
		TaskDAO taskDAO = new TaskDAO(em);
		log = new LogService();
		//fill taskModel
		Date date = new Date();
		Date createDate = new Date(date.getTime());
		manageTask.setCreateDate(createDate);
		manageTask.setCreator(schedule.getCreator());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		// The name joins two localized strings and a timestamp; Locale.ENGLISH keeps the date
		// digits the same in every default locale.
		manageTask.setTaskName(RL.get("METHODCOMMON.SCHEDULED") + " - " + RL.get("METHODCOMMON.MANAGE") + " [" + sdf.format(createDate) + "]");
		manageTask.setUuid(schedule.getUuid());
		manageTask.setTaskType(TaskType.MANAGE);
		
		List<Device> manageList = new ArrayList<Device>();	
		
		List<Long> deviceIDs = new ArrayList<Long>();
		
		List<String> parameterList = new ArrayList<String>();
		
		List<Device> failedDeviceList = new ArrayList<Device>();
		
		List<Task> completedTaskList = new ArrayList<Task>();	

		// With an empty array no lookup runs, deviceIDs stays empty, and startJob is called with
		// an empty list.
		if (js_deviceID_List.isArray() && !js_deviceID_List.isEmpty()) {
			long deviceID;
			DeviceDAO deviceDAO = new DeviceDAO(em);
			for (int i = 0; i < js_deviceID_List.size(); i++) {
				deviceID = js_deviceID_List.getLong(i);
				Device d;
				try {
					// An unknown ID yields null and is skipped; a lookup exception is logged and
					// that ID is skipped too. With IDs [3,7] and 7 missing, manageList holds
					// device 3 and deviceIDs is [3].
					d = deviceDAO.find(Device.class, deviceID);		
					if(null!=d){
						manageList.add(d);
						deviceIDs.add(deviceID);
					}
				} catch (Exception e) {
					logger.error(ExceptionUtil.getException(e));
					e.printStackTrace();
				}
			}
		}	
		
		
		// Blocks this Quartz worker thread, polling every 5000 ms, until the found devices are
		// free.
		startJob(deviceIDs);
		
		// start a connection handler for each device that has none running
		
		for(Device device: manageList){
			
			// Keys take the form "CONNECTION-" plus the device ID, such as "CONNECTION-3"; an
			// existing entry means a handler is already registered, so no second one starts.
			if (null == DeviceService.runningTaskMap.get("CONNECTION-" + device.getDeviceID())) {
				
				ManageDeviceHandler mdh = new ManageDeviceHandler(device);
				ManageDeviceThreadPool.getInstance().execute(mdh);
				// The entry is stored after the handler is submitted, so the handler may start
				// before its key exists.
				DeviceService.runningTaskMap.put("CONNECTION-" + device.getDeviceID(), mdh);				
			
			}

		}

		//fill taskModel
		date = new Date();
		Date finishDate = new Date(date.getTime());
		manageTask.setFinishDate(finishDate);
		
		JSONObject taskJsonString = new JSONObject();
		// completedDeviceList holds every device that was found, whether or not a new handler
		// started for it; failedDeviceList stays empty here.
		taskJsonString.put("completedDeviceList", manageList);
		taskJsonString.put("failedDeviceList", failedDeviceList);
		
		manageTask.setTaskState(TaskState.COMPLETED);
		manageTask.setTaskJsonString(taskJsonString.toString());

		
		String msg = RL.get("REBOOT_TASK_HANDLER.REBOOT_TASK_COMPLETE_LOG1") + manageTask.getTaskName() + RL.get("REBOOT_TASK_HANDLER.REBOOT_TASK_COMPLETE_LOG2") + manageTask.getTaskType();
		log.event(msg);		
		
		/////commit into database
		try {
			// Detaches the devices loaded above before the insert transaction begins.
			em.clear();
			em.getTransaction().begin();
			taskDAO.add(manageTask);
			em.getTransaction().commit();
		} catch (Exception e) {
			// A failed insert is only printed, so the job still goes on to reload the list and
			// free the devices.
			e.printStackTrace();
		}

		////reload completed task list
		try {
			completedTaskList = taskDAO.getCompletedTaskList(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		taskDAO.close();
		// The devices are freed only after the insert attempt and taskDAO.close, so other jobs
		// waiting on them in startJob resume after that.
		endJob(deviceIDs);
	}
}
