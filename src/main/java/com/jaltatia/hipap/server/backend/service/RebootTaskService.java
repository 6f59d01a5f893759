/*
 * Builds a reboot Task either from a JSON request, whose device IDs are looked up in the database,
 * or from a schedule's ready-made device list. run asks each device's connection handler, found in
 * DeviceService.runningTaskMap under "CONNECTION-" plus the device ID, to reboot, one device after
 * another. For request-built tasks it then starts a ReconnectHandler per device, giving it this
 * service, and polls deviceRebootStateMap every second until no device is left pending. Finishing
 * stores the task with its completed and failed device IDs and removes it from runningTaskMap.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.backend.workthread.RebootWorkThread;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.TaskDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.RebootState;
import com.jaltatia.hipap.server.db.model.Schedule;
import com.jaltatia.hipap.server.db.model.Task;
import com.jaltatia.hipap.server.db.model.TaskState;
import com.jaltatia.hipap.server.db.model.TaskType;
import com.jaltatia.hipap.server.db.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebootTaskService extends AbstractTaskService {

    Logger logger = LoggerFactory.getLogger(RebootTaskService.class);

    /**
     * Per-device reboot state keyed by device ID; pollTaskStatus decides completion only from this
     * map, so an empty map counts as nothing pending.
     */
    public Map<Long,RebootState> deviceRebootStateMap =
    		new HashMap<Long,RebootState>();

    /**
     * Runs initTask at once; any exception inside it, including a null user, is caught there and
     * only leaves initOK false.
     */
    public RebootTaskService(JSONObject jso, User user) {
    	super(jso);
    	em = DatabaseManager.getInstance().getEntityManagerFactory()
    			.createEntityManager();
    	this.user = user;
    	task = new Task();
    	taskDAO = new TaskDAO(em);
    	log = new LogService();
    	initTask();
    }

    /**
     * Does not pass a request to the superclass and leaves deviceRebootStateMap empty; deviceList
     * is assigned before initTask(Schedule) because that method reads it.
     */
    public RebootTaskService(Schedule scheduleData, List<Device> scheduledDeviceList) {
    	em = DatabaseManager.getInstance().getEntityManagerFactory()
    			.createEntityManager();
    	this.deviceList = scheduledDeviceList;
    	task = new Task();
    	taskDAO = new TaskDAO(em);
    	log = new LogService();
    	initTask(scheduleData);
    }

    public void initTask() {
		DeviceDAO deviceDAO = new DeviceDAO(em);
		
    	try {
			Date date = new Date();
			createDate = new Date(date.getTime());
			task.setCreateDate(createDate);
			task.setCreator(user.getUsername());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			task.setTaskName("Reboot [" + sdf.format(createDate) + "]");
			task.setUuid(UUID.randomUUID().toString());
			task.setTaskType(TaskType.REBOOT);
			deviceList = new ArrayList<Device>();
			// Example: IDs [3, 7] with no device 7 stored gives deviceList [3] and map {3:
			// PENDING}, with 7 only logged.
			js_deviceList = jso.getJSONObject("DATA").getJSONArray("deviceIDList");
			// Returning here skips setInitOK(true), so an empty ID list leaves initOK false.
			if (!js_deviceList.isArray() || js_deviceList.isEmpty()) {
				return;
			}
			for (int i = 0; i < js_deviceList.size(); i++) {
				Long deviceID = js_deviceList.getLong(i);
				Device dfound = deviceDAO.find(Device.class, deviceID);
				if (null != dfound) {
					logger.info("get device" + dfound.getDeviceID());
					deviceList.add(dfound);
					deviceRebootStateMap.put(dfound.getDeviceID(), RebootState.PENDING);
				} else {
					logger.info(deviceID + " not found");
				}
			}
			// Reached even when none of the IDs matched a device, so initOK true does not mean
			// deviceList is non-empty.
			setInitOK(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

    }
    
    public void initTask(Schedule scheduleData) {
		Date date = new Date();
		createDate = new Date(date.getTime());
		String creatorName = scheduleData.getCreator();
		task.setCreateDate(createDate);
		task.setCreator(creatorName);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		task.setTaskName(RL.get("METHODCOMMON.SCHEDULED")+" - "+RL.get("METHODCOMMON.REBOOT")
				+" ["+ sdf.format(createDate) + "]");
		// The task reuses the schedule's UUID instead of a random one, so both share the same key.
		task.setUuid(scheduleData.getUuid());
		task.setTaskType(TaskType.REBOOT);
		task.setProcessing(-2);
		task.setInterval(1.0); 
		List<Long> deviceIDList = new ArrayList<Long>();
		for (Device d : deviceList) {
			deviceIDList.add(d.getDeviceID());
		}
		task.setDeviceList(deviceIDList);
    }

	@Override
	public void run() {
    	// Reboot requests are all issued before any ReconnectHandler starts; any exception in this
    	// sequence marks the task FAILED.
    	try {
    		rebootAll();
    		if (jso !=null) {
    			jso.put("requestType", "reboot");
    			for(int i=0; i<deviceList.size(); i++) {
    				ReconnectHandler reconnectHandler =
    						new ReconnectHandler(deviceList.get(i).getDeviceID(), this, jso);
    				RebootWorkThread.getInstance().execute(reconnectHandler);
    			}
    			// Exits once pollTaskStatus returns COMPLETED, FAILED or CANCELLED.
    			while(pollTaskStatus().equals(TaskState.RUNNING)) {
    			    Thread.sleep(1000);
    			}
    		}
    	} catch (Exception e) {
			e.printStackTrace();
			task.setTaskState(TaskState.FAILED);
		}
	}

    /**
     * FAILED or CANCELLED is returned before the pending check, so such a task is never finished
     * or stored here. Example: map {3: COMPLETED, 5: ERROR} yields completed [3], failed [5], the
     * task is stored and COMPLETED returned.
     */
    private TaskState pollTaskStatus() {
        List<Long> completedDeviceList = new ArrayList<Long>();
        List<Long> failedDeviceList = new ArrayList<Long>();
        List<Long> pendingDeviceList = new ArrayList<Long>();
        sortDevices(completedDeviceList, failedDeviceList, pendingDeviceList);
    	TaskState taskState = getTask().getTaskState();
		if (taskState == TaskState.FAILED || taskState == TaskState.CANCELLED) {
			return taskState;
		}
        if (pendingDeviceList.isEmpty()) {
        	finishRebootTask(JSONArray.fromObject(completedDeviceList),
        					JSONArray.fromObject(failedDeviceList));
        	taskState = TaskState.COMPLETED;
        	DeviceService.runningTaskMap.remove(getTask().getUuid());
        	return taskState;
        } else {
        	taskState = TaskState.RUNNING;
        	return taskState;
        }
        
    }


    /** Adds each device of the task to the list of its reboot state. */
    public void sortDevices(List<Long> completedDeviceList, List<Long> failedDeviceList, List<Long> pendingDeviceList) {
        // Every state other than COMPLETED or ERROR, including PENDING and REBOOTING, lands in the
        // pending list.
        Iterator<Map.Entry<Long, RebootState>> it = deviceRebootStateMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, RebootState> pair = it.next();
            if (pair.getValue()==RebootState.COMPLETED) {
            	completedDeviceList.add(pair.getKey());
            } else if (pair.getValue()==RebootState.ERROR) {
            	failedDeviceList.add(pair.getKey());
            } else {
            	pendingDeviceList.add(pair.getKey());
            }
            
        }
    }

    // reboot devices one by one
    public boolean rebootAll() {
        // A failed device does not stop the loop over the rest, and the method returns true
        // whatever the per-device outcome.
        String msg = RL.get("REBOOT_TASK_HANDLER.REBOOT_TASK_START_LOG1") + task.getTaskName()
                + RL.get("REBOOT_TASK_HANDLER.REBOOT_TASK_START_LOG2") + task.getTaskType();
        log.event(msg);
        List<Long> deviceIDList = new ArrayList<Long>();
        for (Device d : deviceList) {
            deviceIDList.add(d.getDeviceID());
        }
        task.setDeviceList(deviceIDList);
        task.setTaskState(TaskState.RUNNING);

        ThreadUtil.sleep(1000);

        for (Device d : deviceList) {
        	rebootOne(d);
        }
        isAllReboot  = true;
        return true;
    }
    /**
     * Compared against the value returned by the connection handler's isRebooting().
     */
    private static final int OP_OK = 1;
    private static final int OP_FAIL = -1;
	/**
	 * Polls isRebooting() every 200 ms; counts 0 to 100 allow 101 passes, about 20 seconds of
	 * sleep, before the device is marked ERROR. Any value other than OP_OK or OP_FAIL keeps it
	 * waiting. On OP_OK the state becomes REBOOTING, the handler is disconnected and its
	 * "CONNECTION-" entry removed from runningTaskMap.
	 */
	public boolean rebootOne(Device d) {
		ManageDeviceHandler mdh = (ManageDeviceHandler) DeviceService.runningTaskMap
				.get("CONNECTION-" + d.getDeviceID());
		if (null == mdh) {
			deviceRebootStateMap.put(d.getDeviceID(), RebootState.ERROR);
			logger.error("there is no connections between sever and device" + d.getDeviceID());
			return false;
		}
		mdh.startReboot();
		int count = 0;
		while (true) {
			if (count > 100) {
				deviceRebootStateMap.put(d.getDeviceID(), RebootState.ERROR);
				return false;
			}
			if (OP_OK == mdh.isRebooting()) {
				deviceRebootStateMap.put(d.getDeviceID(), RebootState.REBOOTING);
				mdh.disconnect();
				DeviceService.runningTaskMap.remove("CONNECTION-" + d.getDeviceID());
				return true;
			} else if (OP_FAIL == mdh.isRebooting()) {
				deviceRebootStateMap.put(d.getDeviceID(), RebootState.ERROR);
				return false;
			}
			count++;
			ThreadUtil.sleep(200);
		}
	}

	/**
	 * Writes both ID lists into the task's JSON, marks it COMPLETED and persists it; em.clear()
	 * first detaches any entities loaded earlier. Returns true even when persisting fails, and the
	 * finally block always closes the DAO.
	 */
	public boolean finishRebootTask(JSONArray cList, JSONArray fList) {
    	JSONObject taskJsonString = new JSONObject();
		if (cList.isArray()) {
			taskJsonString.put("completedDeviceList", cList);
		}
		if (fList.isArray()) {
			taskJsonString.put("failedDeviceList", fList);
		}
        Date date = new Date();
        finishDate = new Date(date.getTime());
        task.setFinishDate(finishDate);
        task.setTaskState(TaskState.COMPLETED);
        task.setTaskJsonString(taskJsonString.toString());

        String msg = RL.get("REBOOT_TASK_HANDLER.REBOOT_TASK_COMPLETE_LOG1") + task.getTaskName()
                + RL.get("REBOOT_TASK_HANDLER.REBOOT_TASK_COMPLETE_LOG2") + task.getTaskType();
        log.event(msg);
        try {
			em.clear();
			em.getTransaction().begin();
			taskDAO.add(task);
			em.getTransaction().commit();
        } catch(Exception e){
    		e.printStackTrace();
    		return true;
    	} finally {
			close();
		}
    	return true;
    }
    
    /**
     * Stores the Device lists themselves rather than ID arrays, so json-lib serializes each Device
     * into the task's JSON.
     */
    public boolean finishScheduledRebootTask(List<Device> cList, List<Device> fList) {
    	JSONObject taskJsonString = new JSONObject();
    	taskJsonString.put("completedDeviceList", cList);
		taskJsonString.put("failedDeviceList", fList);
        Date date = new Date();
        finishDate = new Date(date.getTime());
        task.setFinishDate(finishDate);
        task.setTaskState(TaskState.COMPLETED);
        task.setTaskJsonString(taskJsonString.toString());

        String msg = RL.get("REBOOT_TASK_HANDLER.REBOOT_TASK_COMPLETE_LOG1") + task.getTaskName()
                + RL.get("REBOOT_TASK_HANDLER.REBOOT_TASK_COMPLETE_LOG2") + task.getTaskType();
        log.event(msg);
        try {
			em.clear();
			em.getTransaction().begin();
			taskDAO.add(task);
			em.getTransaction().commit();
        } catch(Exception e){
    		e.printStackTrace();
    	} 
		close();
        return true;
    }
    
    // do nothing here
    public void startTimer() {
    }
	// do nothing here
    public void stopTimer() {
    }

	public boolean isAllReboot() {
		return isAllReboot;
	}

	/**
	 * The DAO was built on this service's entity manager, so the task cannot be stored through it
	 * after this call.
	 */
	public void close() {
		taskDAO.close();
	}

	public void setInitOK(boolean initOK) {
		this.initOK = initOK;
	}

	public boolean isInitOK() {
		return initOK;
	}

    private User user;
    private JSONArray js_deviceList;
    private List<Device> deviceList;
    private Date createDate;
    private Date finishDate;
    private boolean isAllReboot = false;
    private LogService log;
	private EntityManager em;
	private boolean initOK = false;
}
