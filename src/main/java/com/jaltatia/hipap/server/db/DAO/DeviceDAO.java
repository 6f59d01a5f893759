/*
 * Stores Device rows through the wrapped EntityManager and keeps DeviceMonitor in step. Adds and
 * edits write the device to the monitor, and delete removes it there. Each edit loads the stored
 * device by ID and copies only its own fields onto it before merging, so other columns keep their
 * stored values.
 */
package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.backend.service.DeviceMonitor;
import com.jaltatia.hipap.server.db.model.Device;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDAO extends AbstractEntityManager{
	Logger logger = LoggerFactory.getLogger(DeviceDAO.class);

	public DeviceDAO(EntityManager em) {
		super(em);	
	}
	
	public void add(Device device) throws Exception{
		 if (device != null) {
			 em.persist(device);
		 }
		 // flush sends the insert now, before the monitor write, so database errors come out of
		 // add itself. flush needs an active transaction, and it runs even when device is null.
		 em.flush();
		 //add device write to monitor
		 DeviceMonitor.INSTANCE.write(device);
			 
	}
	
	public void deleteDevice(Long deviceID) throws Exception{
		//remove device form monitor
		DeviceMonitor.INSTANCE.delete(deviceID);
		Device dfound = em.find(Device.class, deviceID);
		if(null == dfound) return;
	    remove(dfound);
    }
	
	public void editDeviceIPDescription(Device device) throws Exception{

		//add device write to monitor
		DeviceMonitor.INSTANCE.write(device);
		
		Device dfound = em.find(Device.class, device.getDeviceID());
		if(null == dfound) return;
		dfound.setIpAddress(device.getIpAddress());
		dfound.setDescription(device.getDescription());
		merge(dfound);
	}
	
	public void editDeviceCredential(Device device) throws Exception{
		//add device write to monitor
		DeviceMonitor.INSTANCE.write(device);
		
		Device dfound = em.find(Device.class, device.getDeviceID());
		if(null == dfound) return;
		dfound.setSshUsername(device.getSshUsername());
		dfound.setSshPassword(device.getSshPassword());
		dfound.setSshPort(device.getSshPort());
		merge(dfound);
	}
	
	public void editDeviceSshPassword(Device device) throws Exception{
		//add device write to monitor
		DeviceMonitor.INSTANCE.write(device);
		
		Device dfound = em.find(Device.class, device.getDeviceID());
		if(null == dfound) return;
		dfound.setSshPassword(device.getSshPassword());
		merge(dfound);
	}
	
	public void editDeviceLocation(Device device) throws Exception{
		//add device write to monitor
		DeviceMonitor.INSTANCE.write(device);
		
		Device dfound = em.find(Device.class, device.getDeviceID());
		if(null == dfound)return;
		dfound.setLatitude(device.getLatitude());
		dfound.setLongitude(device.getLongitude());
		merge(dfound);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Device> getDeviceList() throws Exception{
		List<Device> deviceList = null;
		deviceList = em.createQuery("select d from Device d ").getResultList();
		logger.debug(deviceList.size() + " device(s) found");
		return deviceList;
	}
	
	public void initDeviceListStatus() throws Exception{
        // This bulk JPQL update goes straight to the database. Device objects already loaded by
        // this EntityManager keep their old state, and executeUpdate needs an active transaction.
        Query query = em.createQuery("update Device as d set d.deviceState='UNMANAGED'");
        query.executeUpdate();
	}
	
	public Device findByMacAddr(String macAddress) throws Exception
	{
		Device d = null;
		// All matching devices are fetched. The loop leaves d as the last one, or null when none
		// match.
		List<Device> deviceList = em.createQuery("select d from Device d where macAddress = :macAddress").setParameter("macAddress", macAddress).getResultList();
		logger.debug(deviceList.size() + " device(s) found");
		for(Device m: deviceList)
		{
			d= m;
			logger.debug("find device , macAddress = "+ d.getMacAddress());
		}
		
		return d;
	}
}
