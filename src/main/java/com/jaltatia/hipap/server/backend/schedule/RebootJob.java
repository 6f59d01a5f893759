/*
 * Runs one scheduled reboot of a list of devices as a Quartz job and blocks its worker thread
 * until the devices have rebooted and been polled again. The device IDs come from the schedule's
 * task JSON and are looked up in the database. Each device then gets a connection handler in the
 * shared DeviceService.runningTaskMap under "CONNECTION-" plus its ID, and only devices that
 * report connected go to the reboot service. After fixed sleeps the job reconnects, sorts devices
 * into completed and failed lists, hands both lists to RebootTaskService, and removes its own map
 * entry before calling endJob.
 */
package com.jaltatia.hipap.server.backend.schedule;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.ManageDeviceHandler;
import com.jaltatia.hipap.server.backend.service.RL;
import com.jaltatia.hipap.server.backend.service.RebootTaskService;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.backend.workthread.ManageDeviceThreadPool;
import com.jaltatia.hipap.server.backend.workthread.RebootWorkThread;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.Schedule;

import java.util.ArrayList;
import java.util.List;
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

/**
 * Quartz stores the job data map again after each run and never runs two instances of this job
 * detail at the same time.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class RebootJob extends AbstractJob {
	
	private Logger logger = LoggerFactory.getLogger(RebootJob.class);
	
	/**
	 * NOTE: 耗时较长的方法，需等待设备重启并重新连接后才能结束本次任务
	 */
	@Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
		
		JobDataMap data = context.getJobDetail().getJobDataMap();
		Schedule schedule = (Schedule)data.get("schedule");
		// A fresh UUID per run is the key under which this run's RebootTaskService sits in
		// runningTaskMap, so repeated firings of one schedule do not share an entry.
		schedule.setUuid(UUID.randomUUID().toString());
		List<Device> deviceList = new ArrayList<Device>(); 
		List<Long> deviceIDs = new ArrayList<Long>();
		
		JSONObject jso = JSONObject.fromObject(schedule.getTaskJsonString());
		JSONArray js_deviceID_List = jso.getJSONArray("deviceIDList");
	
		List<Device> rebootList = new ArrayList<Device>();
		List<Device> completedDeviceList = new ArrayList<Device>();
		List<Device> failedDeviceList = new ArrayList<Device>();
		
		if(js_deviceID_List.isArray()&&!js_deviceID_List.isEmpty()){           
			
			EntityManager em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
			DeviceDAO deviceDAO = new DeviceDAO(em);
			            
            // IDs with no matching row, or whose lookup throws, are logged where needed and
            // skipped, so deviceIDs holds only devices that were found, in task order.
            for (int i = 0; i < js_deviceID_List.size(); i++) {
            	
            	long deviceID = js_deviceID_List.getLong(i);
            	try {
					Device d = deviceDAO.find(Device.class, deviceID);
					if(null!=d){
						deviceList.add(d);
						deviceIDs.add(deviceID);
					}
				} catch (Exception e) {
					logger.error(ExceptionUtil.getException(e));
					e.printStackTrace();
				}
            }
            deviceDAO.close();		
		}

		// startJob receives only the found IDs, the same list that is later passed to endJob.
		super.startJob(deviceIDs);
		
		if(deviceList.size()<=0){
			logger.info(RL.get("REBOOT_JOB.INFO.REBOOT_DEVICE_LIST_ERR"));
			return;
		}
		
		// 创建device connection service ，启动device connection
		for (Device device : deviceList) {
			// An existing handler for the device is reused; a new one is started on the pool and
			// registered only when none is present.
			if (null == DeviceService.runningTaskMap.get("CONNECTION-" + device.getDeviceID())) {
				ManageDeviceHandler mdh = new ManageDeviceHandler(device);
				ManageDeviceThreadPool.getInstance().execute(mdh);
				DeviceService.runningTaskMap.put("CONNECTION-"+ device.getDeviceID(),mdh);
			}
		}
		// 等待connection建立
		ThreadUtil.sleep(3000);
		
		// 列出可以reboot的device
		for (Device device : deviceList) {
			ManageDeviceHandler mdh = (ManageDeviceHandler) DeviceService.runningTaskMap.get("CONNECTION-" + device.getDeviceID());
			
			// A device without a handler is skipped here and ends up in neither the completed list
			// nor the failed list.
			if (mdh == null) {
				continue;
			}
			
			// After the shared 3 s wait, each device is polled up to 50 times at 200 ms, about 10
			// s per unconnected device, one device after another; three unreachable devices add
			// roughly 30 s.
			int count = 0;
			// 轮询连接状态
			while (count < 50 && !mdh.isConnected()) {
				ThreadUtil.sleep(200);
				count++;
			}
			// 未连接
			if (!mdh.isConnected()) {
				logger.error(RL.get("REBOOT_JOB.ERROR.REBOOT_DEVICE_NOTCONNECT_LOG1") + device.getDeviceID()
						+ RL.get("REBOOT_JOB.ERROR.REBOOT_DEVICE_NOTCONNECT_LOG2"));
				failedDeviceList.add(device);
				continue;
			}
			logger.info(RL.get("REBOOT_JOB.INFO.REBOOT_DEVICE_READYTOREBOOT_LOG1") + device.getDeviceID() + RL.get("REBOOT_JOB.INFO.REBOOT_DEVICE_READYTOREBOOT_LOG2"));
			rebootList.add(device);
		}
		
		// 创建本次 任务 service
		RebootTaskService rth = new RebootTaskService(schedule, rebootList);
		DeviceService.runningTaskMap.put(schedule.getUuid(), rth);
		
		// 如果可以进行 reboot 的device为0，则不启动任务
		if (rebootList.size() == 0) {
			logger.error(RL.get("REBOOT_JOB.ERROR.REBOOT_DEVICE_CANNOTCONNECT"));
			rth.finishScheduledRebootTask(completedDeviceList, deviceList);
			DeviceService.runningTaskMap.remove(schedule.getUuid());
			super.endJob(deviceIDs);
			return;
		}
		
		// 开始执行 reboot
		RebootWorkThread.getInstance().execute(rth);
		// 等待 reboot 生效
		ThreadUtil.sleep(2000 * deviceList.size() + 100000);
		
		// 创建device connection service ，启动device connection
		for (Device d : rebootList) {
			// These handlers are created even when an entry already exists and replace it in the
			// map, so the polling below checks the new connections.
			ManageDeviceHandler mdh = new ManageDeviceHandler(d);
			ManageDeviceThreadPool.getInstance().execute(mdh);
			DeviceService.runningTaskMap.put(
					"CONNECTION-" + d.getDeviceID(), mdh);
		}
		// 等待connection建立
		logger.info("waiting for reconnecting...");
		// Each rebooted device adds 2 ms here: three devices give 10006 ms before polling starts.
		ThreadUtil.sleep(2 * rebootList.size() + 10000);
		for (Device d : rebootList) {
			ManageDeviceHandler mdh = (ManageDeviceHandler) DeviceService.runningTaskMap.get("CONNECTION-" + d.getDeviceID());
			if (null == mdh) {
				failedDeviceList.add(d);
			}else{
				int count = 0;
				// 轮询连接状态
				while (count < 50 && !mdh.isConnected()) {
					ThreadUtil.sleep(200);
					count++;
				}
				if (mdh.isConnected()) {
					completedDeviceList.add(d);
				} else {
					failedDeviceList.add(d);
				}
			}
		}
		
		// Devices that still do not report connected after up to 10 s of polling are passed as
		// failed.
		rth.finishScheduledRebootTask(completedDeviceList,failedDeviceList);
		DeviceService.runningTaskMap.remove(schedule.getUuid());
		 
		super.endJob(deviceIDs);
   	
    }
}
