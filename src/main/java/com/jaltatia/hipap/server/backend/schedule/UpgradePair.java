/*
 * Holds a device with the firmware chosen for it, plus both IDs, which are read once in the
 * constructor.
 */
package com.jaltatia.hipap.server.backend.schedule;

import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.FirmwareInfo;

public class UpgradePair {
	private Long deviceID;
	private Long firmwareID;
	private Device device;
	private FirmwareInfo firmwareInfo;
	
	public UpgradePair(Device device,FirmwareInfo firmwareInfo) {
		this.device= device;
		this.firmwareInfo = firmwareInfo;
		// The constructor needs both objects to be non-null. The ID setters later change only the
		// stored IDs, not the device or firmware objects.
		this.deviceID = device.getDeviceID();
		this.firmwareID= firmwareInfo.getFirmwareInfoID();
	}
	
	public Long getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(Long deviceID) {
		this.deviceID = deviceID;
	}
	public Long getFirmwareID() {
		return firmwareID;
	}
	public void setFirmwareID(Long firmwareID) {
		this.firmwareID = firmwareID;
	}
	public Device getDevice() {
		return device;
	}
	public void setDevice(Device device) {
		this.device = device;
	}
	public FirmwareInfo getFirmwareInfo() {
		return firmwareInfo;
	}
	public void setFirmwareInfo(FirmwareInfo firmwareInfo) {
		this.firmwareInfo = firmwareInfo;
	}
}
