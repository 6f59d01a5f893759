/*
 * Process-wide cache of the latest Device snapshot per ID, guarded by synchronized methods on the
 * singleton. write runs the server trigger check against the previous snapshot before storing a
 * clone, and get also hands out clones so callers cannot change cached state.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.trigger.ServerTriggerManager;
import com.jaltatia.hipap.server.db.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public enum DeviceMonitor
{
    INSTANCE;
	private HashMap<Long, Device> monitorDeviceMap = new HashMap<Long, Device>();
	
	public synchronized void write(Device newDevice){
	   	Long deviceID = newDevice.getDeviceID();
	    Device oldDevice = monitorDeviceMap.get(deviceID);
	    
	    // On a device's first write oldDevice is null, and the check runs before the map is
	    // updated so it still sees the prior state.
	    ServerTriggerManager.getInstance().check(oldDevice, newDevice);
	    monitorDeviceMap.put(deviceID, (Device) newDevice.clone());
	}
	
	public synchronized void delete(final long deviceID){
	   monitorDeviceMap.remove(deviceID);
	}
	
	public synchronized Device get(final long deviceID){
		Device device = monitorDeviceMap.get(deviceID);
		if(device!=null){
			return (Device) device.clone();
		}
		else 
			return null;
	}
	
	public synchronized void clear()
	{
		monitorDeviceMap.clear();
	}
	
	public synchronized List<Device> getDeviceList(){
		// Unlike get, this returns the stored objects rather than clones; write and delete replace
		// them in the map and never change them.
		return new ArrayList<Device>(monitorDeviceMap.values());
	}
}
