/*
 * Waits for a device to come back after a reboot or upgrade, then reconnects it and records
 * COMPLETED or ERROR in the owning task service's per-device state map. The reboot path waits 42
 * s, then makes three attempts spaced 13 s and 5 s apart. The upgrade path checks for ERROR before
 * and after a 150 s wait, then makes one attempt numbered 3. Each attempt reuses or starts the
 * connection handler stored in DeviceService.runningTaskMap under "CONNECTION-" plus the device
 * ID, then polls it.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.backend.workthread.ManageDeviceThreadPool;
import com.jaltatia.hipap.server.db.model.ConnectState;
import com.jaltatia.hipap.server.db.model.RebootState;
import com.jaltatia.hipap.server.db.model.UpgradeState;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReconnectHandler implements Runnable{
	
	Logger logger = LoggerFactory.getLogger(ReconnectHandler.class);
	
	static final int WAITING_TIME = 120;
	
	Long deviceID;
	String taskUuid;
	AbstractTaskService taskHandler;
	int progress;
	JSONObject jso = new JSONObject();

	
	public ReconnectHandler(Long deviceID, AbstractTaskService taskHandler,JSONObject jso){
		this.deviceID = deviceID;
		this.taskHandler = taskHandler;
		this.taskUuid = taskHandler.getTask().getUuid();
		// Re-parsing the string gives this instance its own object, so adding deviceID does not
		// alter the caller's JSONObject.
		this.jso = JSONObject.fromObject(jso.toString());
		this.jso.put("deviceID",deviceID);
	}
	

	@Override
	public void run() {
		
		if (jso.getString("requestType").equals("reboot")) {
			
			//sleep 42s
			ThreadUtil.sleep(42*1000);

			// The cast assumes that a "reboot" request always comes with a RebootTaskService; a
			// handler of another type would throw ClassCastException here.
			if (((RebootTaskService) taskHandler).deviceRebootStateMap
					.get(deviceID) == RebootState.ERROR)
				return;
			
			logger.info("first reboot reconnect");
			reconnect(1);
			ThreadUtil.sleep(13*1000);
			
			logger.info("second reboot reconnect");
			reconnect(2);
			ThreadUtil.sleep(5*1000);
			
			logger.info("third reboot reconnect");
			reconnect(3);
			
				
			
		}
		
		
		if (jso.getString("requestType").equals("upgrade")) {
			
			if (((UpgradeTaskService) taskHandler).deviceUpgradeStateMap
					.get(deviceID) == UpgradeState.ERROR){
				
				logger.info("skip reconnect");
				return;
			}
			
			//sleep 2.5min
			ThreadUtil.sleep(150*1000);
			
			logger.info("upgrade reconnect");
			logger.info("deviceID is："+deviceID);
			
			if (((UpgradeTaskService) taskHandler).deviceUpgradeStateMap
					.get(deviceID) == UpgradeState.ERROR){
				
				logger.info("skip reconnect2");
				return;
			}
			
			// Passing 3 makes this single attempt the final one, so a timeout or failed setup
			// records ERROR.
			reconnect(3);
		}
	}
	
	public void reconnect(int recon_count) {

		// If a connection handler already exists for this device it is reused; no new handler
		// starts, and the wait below reads its outcome as it would a new one's.
		ManageDeviceHandler mdh = (ManageDeviceHandler) DeviceService.runningTaskMap
				.get("CONNECTION-" + deviceID);
		if (null != mdh) {

			logger.info("CONNECTION-" + deviceID + " already existed.");

			mdh.getManagedDevice().getVersion();
			mdh.getManagedDevice().getUpgradeCount();

		} else {

			mdh = new ManageDeviceHandler(jso, deviceID);
			if (!mdh.getInitSuccess()){
				// A handler that cannot be set up never connects: the last attempt records ERROR,
				// as a timeout does below.
				if (recon_count == 3) {
					if (jso.getString("requestType").equals("reboot"))
						((RebootTaskService) taskHandler).deviceRebootStateMap.put(deviceID, RebootState.ERROR);
					if (jso.getString("requestType").equals("upgrade"))
						((UpgradeTaskService) taskHandler).deviceUpgradeStateMap.put(deviceID, UpgradeState.ERROR);
				}
				return;
			}

			// Only the new handler of attempt 1 or 2 gets setSetError(false); a handler that
			// attempt 3 creates keeps its own setting.
			if (recon_count < 3)
				mdh.setSetError(false);

			mdh.getManagedDevice().getVersion();
			mdh.getManagedDevice().getUpgradeCount();

			// The handler starts running before it is registered, and later attempts find it in
			// the map and poll it instead of creating another.
			ManageDeviceThreadPool.getInstance().execute(mdh);
			DeviceService.runningTaskMap.put("CONNECTION-" + deviceID, mdh);
		}
	
		
		
		// check timeout flag for waiting connect
		for (int count = 0; count < 60; count++) {
			// The loop polls 60 times at 200 ms, about 12 s per attempt. A connected handler wins
			// over an ERROR state that is seen in the same pass.
			if (mdh.isConnected()) {
				logger.info("device " + mdh.getManagedDevice().getDeviceID()
						+ " reconnect succsessful");
				if (jso.getString("requestType").equals("reboot"))
					((RebootTaskService) taskHandler).deviceRebootStateMap
							.put(deviceID, RebootState.COMPLETED);
				if (jso.getString("requestType").equals("upgrade"))
					((UpgradeTaskService) taskHandler).deviceUpgradeStateMap.put(deviceID,
							UpgradeState.COMPLETED);
				return;
			} 
			
			if (mdh.connectState == ConnectState.ERROR) {
				logger.info("device " + mdh.getManagedDevice().getDeviceID()
						+ " reconnect failed");
				if (jso.getString("requestType").equals("reboot"))
					((RebootTaskService) taskHandler).deviceRebootStateMap
							.put(deviceID, RebootState.ERROR);
				
				if(jso.getString("requestType").equals("upgrade"))
					
					((UpgradeTaskService) taskHandler).deviceUpgradeStateMap.put(deviceID,
							UpgradeState.ERROR);
					
				
				return;
			}
			ThreadUtil.sleep(200);
		}

		// A timeout on attempt 1 or 2 leaves the state unchanged, so a later attempt can still
		// mark the device COMPLETED.
		if (recon_count == 3) {
			if (jso.getString("requestType").equals("reboot"))
				((RebootTaskService) taskHandler).deviceRebootStateMap
						.put(deviceID, RebootState.ERROR);
			if(jso.getString("requestType").equals("upgrade"))
				
				((UpgradeTaskService) taskHandler).deviceUpgradeStateMap.put(deviceID,
						UpgradeState.ERROR);

		}


	}

}
