package com.jaltatia.hipap.server.db.test;

import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.model.Device;

public class addDevice {
	public static void main(String[] args) {
		Device d = new Device();
		d.setDeviceName("Test Device");
		d.setMacAddress("11-1-1-1-1-1");
		d.setIpAddress("192.168.1.1");
		d.setLongitude("22.544269");
		d.setLatitude("114.00238");
		d.setWebUIPort(80);
		// Reached after add fails too, since any Exception from add is caught and only printed.
		d.setManage_protocol((byte) 1);
		
		DeviceDAO dao = new DeviceDAO(null);
		
		try {
			dao.add(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dao.close();
	}
}
