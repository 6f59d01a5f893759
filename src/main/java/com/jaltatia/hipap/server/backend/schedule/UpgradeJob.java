/*
 * Runs one scheduled firmware upgrade as a Quartz job and blocks until the upgraded devices have
 * been polled again. Pairs of device and firmware IDs from the task JSON are looked up through one
 * EntityManager. They fill the device list and a device-to-firmware map that the
 * UpgradeTaskService was given when it was created. Devices then get connection handlers in
 * DeviceService.runningTaskMap under "CONNECTION-" plus the ID. Connected devices are upgraded on
 * UpgradeWorkThread and reconnected after a wait that grows with the device count, then reported
 * as completed or failed before the run's entry is removed and endJob is called.
 */
package com.jaltatia.hipap.server.backend.schedule;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.ManageDeviceHandler;
import com.jaltatia.hipap.server.backend.service.UpgradeTaskService;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.backend.workthread.ManageDeviceThreadPool;
import com.jaltatia.hipap.server.backend.workthread.UpgradeWorkThread;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.FirmwareInfoDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.FirmwareInfo;
import com.jaltatia.hipap.server.db.model.Schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeJob extends AbstractJob {

	private Logger logger = LoggerFactory.getLogger(RebootJob.class);

	
	/**
	 * NOTE: 耗时较长的方法，需等待升级完成并重新连接设备（时长随设备数量而定）后才能结束本次任务
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		JobDataMap data = context.getJobDetail().getJobDataMap();
		Schedule schedule = (Schedule) data.get("schedule");
		// Each run gets its own UUID as the key for its task service in runningTaskMap.
		schedule.setUuid(UUID.randomUUID().toString());
		HashMap<Long,Long> pairMap = new HashMap<Long,Long>();
		List<Device> deviceList = new ArrayList<Device>(); 
		List<Long> deviceIDs = new ArrayList<Long>();
		
		JSONObject jso = JSONObject.fromObject(schedule.getTaskJsonString());
		JSONArray js_pair_List = jso.getJSONArray("pairList");
		
		EntityManager em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
		List<Device> upgradeList = new ArrayList<Device>();
		List<Device> completedDeviceList = new ArrayList<Device>();
		List<Device> failedDeviceList = new ArrayList<Device>();
	
		// The service is created and registered before any lookup, with the list and the map that
		// the loop below fills.
		UpgradeTaskService uth = new UpgradeTaskService(schedule, deviceList, pairMap);
		DeviceService.runningTaskMap.put(schedule.getUuid(), uth);
		
		if(js_pair_List.isArray()&&!js_pair_List.isEmpty()){                 

			DeviceDAO deviceDAO = new DeviceDAO(em);
			FirmwareInfoDAO firmwareInfoDAO = new FirmwareInfoDAO(em);
			
            // The try wraps the whole loop, so an exception on one pair also drops every pair
            // after it.
            try {
            	for(int i=0;i<js_pair_List.size();i++){
            		JSONObject js_pair = js_pair_List.getJSONObject(i);
            		long deviceID = js_pair.getLong("deviceID");
                    Device d = deviceDAO.find(Device.class, deviceID);
                    FirmwareInfo f = firmwareInfoDAO.find(FirmwareInfo.class,js_pair.getLong("firmwareID"));
                    // A pair is kept only when both the device and the firmware exist, and pairMap
                    // then maps the device ID to the firmware ID. A second pair for the same
                    // device overwrites its firmware but adds the device to the lists again.
                    if(null!=d&&null!=f){
                    	deviceList.add(d);
                    	deviceIDs.add(deviceID);
                    	pairMap.put(d.getDeviceID(), f.getFirmwareInfoID());
                    }
            	}
            }catch (Exception e) {
            	e.printStackTrace();
            	ExceptionUtil.getException(e);
            }
		}
		
		startJob(deviceIDs);
		
		// With no valid pair, the registered service is removed and closed, endJob runs with the
		// empty list, and the EntityManager is closed.
		if(deviceList.size()<=0){
			logger.info("upgrade task device list size <= 0");
			DeviceService.runningTaskMap.remove(schedule.getUuid());
			super.endJob(deviceIDs);
			uth.close();
			em.close();
			return;
		}
		
		// 创建device connection service ，启动device connection
		for(Device device: deviceList){
			if(null==DeviceService.runningTaskMap.get("CONNECTION-"+device.getDeviceID())){
				ManageDeviceHandler mdh = new ManageDeviceHandler(device);
				ManageDeviceThreadPool.getInstance().execute(mdh);
				DeviceService.runningTaskMap.put("CONNECTION-"+device.getDeviceID(),mdh);	
	    	}
        }
		// 等待connection建立
		ThreadUtil.sleep(3000);
		
		// 列出可以upgrade的device
		for (Device device : deviceList) {
			ManageDeviceHandler mdh = (ManageDeviceHandler)DeviceService.runningTaskMap.get("CONNECTION-"+device.getDeviceID());
			if(mdh==null){
				continue;
			}
			// After the shared 3 s wait, each device gets up to 50 polls 200 ms apart, about 10 s.
			// Devices without a handler are skipped and end up in neither list.
			int count = 0;
			// 轮询连接状态
			while (count < 50 && !mdh.isConnected()) {
				ThreadUtil.sleep(200);
				count++;
			}
			// 未连接
			if (!mdh.isConnected()) {
				logger.error("device " + device.getDeviceID() + " can not be connected!");
				failedDeviceList.add(device);
				continue;
			}
			logger.info("device "+ device.getDeviceID()+ " is ready to upgrade");
			upgradeList.add(device);
		}
		
		// 如果可以进行 upgrade 的device为0，则不启动任务
		if (upgradeList.size() == 0) {
			logger.error("no devices in upgrade list can be connected!");
			// At this point the failed list holds only the devices that were polled and never
			// connected.
			uth.finishScheduledUpgradeTask(completedDeviceList, failedDeviceList);
			DeviceService.runningTaskMap.remove(schedule.getUuid());
			super.endJob(deviceIDs);
			em.close();
			return;
		}
		
		// 开始执行 Upgrade
		UpgradeWorkThread.getInstance().execute(uth);
		// 等待 Upgrade 生效
		ThreadUtil.sleep(2000*deviceList.size()+150000);
		
		// 创建device connection service ，启动device connection
		for (Device d : upgradeList) {
			// New handlers replace any map entry, so the polling below checks the connection made
			// after the upgrade.
			ManageDeviceHandler mdh = new ManageDeviceHandler(d);
			ManageDeviceThreadPool.getInstance().execute(mdh);
			DeviceService.runningTaskMap.put("CONNECTION-"+ d.getDeviceID(), mdh);
		}
		// 等待connection建立
		logger.info("waiting for reconnecting...");
		// Each upgraded device adds 2 ms here: two devices give 10004 ms.
		ThreadUtil.sleep(2 * upgradeList.size() + 10000);
		for (Device d : upgradeList) {
			ManageDeviceHandler mdh = (ManageDeviceHandler) DeviceService.runningTaskMap.get("CONNECTION-" + d.getDeviceID());
			if (null == mdh) {
				failedDeviceList.add(d);
				continue;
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
		// A device counts as completed when it reports connected within about 10 s of polling
		// after that wait.
		uth.finishScheduledUpgradeTask(completedDeviceList,failedDeviceList);
		DeviceService.runningTaskMap.remove(schedule.getUuid());
		
		super.endJob(deviceIDs);
		// The single EntityManager behind both DAOs is closed only here, after the task has
		// finished.
		em.close();
	}
}
