/*
 * Applies an edit of a device's system settings. setDeviceDetail builds a MsgSystemInfoSet from
 * the request, starting from the device's stored wireless config, and then passes itself to that
 * device's ManageDeviceHandler. The outcome comes back through sendSetDeviceDetailInfoResult,
 * which records the flag and wakes any thread waiting on this object. getHandlerResult reads that
 * flag back, and run just calls setDeviceDetail so the object can be executed as a task.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.model.DeviceWirelessInfo;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDetailHandler extends AbstractTaskService {
    Logger logger = LoggerFactory.getLogger(DeviceDetailHandler.class);

	private LogService log;
	private TdmpCmdMessage.MsgSystemInfoSet msgSysInfo;
	private DeviceWirelessInfo deviceWirelessInfo;
	private boolean cfgResult;
	
	public DeviceDetailHandler()
	{

	}
	
	public DeviceDetailHandler(JSONObject jsonObject)
	{
		super(jsonObject);
		log = new LogService();
		msgSysInfo = (new TdmpCmdMessage()).new MsgSystemInfoSet();
		deviceWirelessInfo = new DeviceWirelessInfo();
	}
	
	@Override
	public void run() {

		setDeviceDetail();
	}
	
	public boolean setDeviceDetail() {
		
		// Replaces jso with its inner DATA object, so every read below is relative to DATA.
		jso = jso.getJSONObject("DATA");
		Long deviceID = jso.getLong("deviceID");
		
		//get the manage device handler
		ManageDeviceHandler mdh = (ManageDeviceHandler) DeviceService.runningTaskMap.get("CONNECTION-"+deviceID);
		// Without a live connection handler under the key CONNECTION-<deviceID>, nothing is sent
		// and false is returned.
		if(mdh==null)
		{
          logger.info("device does not exist");
		  return false;
        }
		
		//get the original wireless config
		DeviceWirelessInfo originalConfig = DeviceService.monitorDeviceWirelessConfigMap.get(deviceID);
		
		//set the original data to the system info 
		//notice: these 3 values are only overridden below when present in the jsonobject
		msgSysInfo.setApIsolation(originalConfig.getApIsolation());
		msgSysInfo.setSwitchTdma(originalConfig.getSwitchTdma());
		msgSysInfo.setChannel(originalConfig.getChannel());
		
		//set the new data to the system info
		msgSysInfo.setCountryCode(jso.getInt("countryCode"));
		msgSysInfo.setDeviceName(jso.getString("originDeviceName"));
		if (jso.containsKey("switchTdma")) {
			msgSysInfo.setSwitchTdma(jso.getInt("switchTdma"));
		}
		
		msgSysInfo.setOutputPower(jso.getInt("outputPower"));
		int autoDistance = jso.getInt("autoDistance");
		// Only a manual setting (autoDistance 0) sends a distance; the value is scaled by 1000 and
		// truncated, e.g. 1.25 becomes 1250.
		if(autoDistance == 0){
			int distance = (int)(jso.getDouble("distance")*1000);
			msgSysInfo.setDistance(distance);
		}
		msgSysInfo.setAutoDistance(autoDistance);
		
		if (jso.containsKey("apIsolation")) {
			msgSysInfo.setApIsolation(jso.getInt("apIsolation"));
		}
		msgSysInfo.setMode(jso.getInt("mode"));
		msgSysInfo.setChannelWidth(jso.getInt("channelWidth"));
		msgSysInfo.setMxTxRate(jso.getInt("mxTxRate"));
		if (jso.containsKey("channel")) {
			msgSysInfo.setChannel(jso.getInt("channel"));
		}
		
		//add the thread to manage device
		mdh.startEditDeviceDetail(this);
		
		return true;
	}
	
	public TdmpCmdMessage.MsgSystemInfoSet getMsgSysInfo()
	{
		return msgSysInfo;
	}
	
	public void sendSetDeviceDetailInfoResult(boolean isOK, Long deviceID) {
	    // The flag is set before notify so a thread woken on this object can read it with
	    // getHandlerResult.
	    cfgResult = isOK;
		synchronized (this) {
		    notify();  
		}
	}
	
	public boolean getHandlerResult() {
		return cfgResult;
	}
}
