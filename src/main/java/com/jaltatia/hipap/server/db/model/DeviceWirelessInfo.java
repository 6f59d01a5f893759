/*
 * Holds one device's wireless configuration as plain integers, outside any persistence mapping
 * since no JPA annotations appear here. An instance is either built with fixed starting values or
 * filled in one step from a TdmpCmdMessage.MsgConfig. After that, getters and setters read and
 * change single fields with no checks or cross-field rules.
 */
package com.jaltatia.hipap.server.db.model;

import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage;

public class DeviceWirelessInfo {

	/**
	 * Key linking these settings to a device; it is 0 after the no-argument constructor until
	 * setDeviceID is called.
	 */
	private long deviceID;
	private int wirelessType;
	private int mode;
	private int switchTdma;
	private int countryCode;
	private int channelWidth;
	private int cableLoss;
	private int outputPower;
	private int mxTxRate;
	private int apIsolation;
	private int autoDistance;
	private int distance;
	private int channel;
	private int securityType;
	private int securityEncrypt;

	/**
	 * Starting values for a device with no received configuration: mode is -1, countryCode 511 and
	 * channelWidth 1, while every other field, including deviceID, is 0, so an unset mode reads as
	 * -1 rather than 0.
	 */
	public DeviceWirelessInfo() {
		this.deviceID = 0;
		this.wirelessType = 0;
		this.mode = -1;
		this.switchTdma = 0;
		this.countryCode = 511;
		this.channelWidth = 1;
		this.cableLoss = 0;
		this.outputPower = 0;
		this.mxTxRate = 0;
		this.apIsolation = 0;
		this.autoDistance = 0;
		this.distance = 0;
		this.channel = 0;
		this.securityType = 0;
		this.securityEncrypt = 0;
	}

	/**
	 * Copies each wireless setting from the message's matching getter, one field per getter, with
	 * no range checks, so values land exactly as the message reports them.
	 */
	public DeviceWirelessInfo(TdmpCmdMessage.MsgConfig msg, long deviceID) {
		// The device ID comes from the argument, not the message; a null msg throws
		// NullPointerException on the next line and no instance is returned.
		this.deviceID = deviceID;
		this.wirelessType = msg.getWirelessType();
		this.mode = msg.getMode();
		this.switchTdma = msg.getSwitchTdma();
		this.countryCode = msg.getCountryCode();
		this.channelWidth = msg.getChannelWidth();
		this.cableLoss = msg.getCableLoss();
		this.outputPower = msg.getOutputPower();
		this.mxTxRate = msg.getMxTxRate();
		this.apIsolation = msg.getApIsolation();
		this.autoDistance = msg.getAutoDistance();
		this.distance = msg.getDistance();
		this.channel = msg.getChannel();
		this.securityType = msg.getSecurityType();
		this.securityEncrypt = msg.getSecurityEncrypt();
	}

	public long getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(long deviceID) {
		this.deviceID = deviceID;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getWirelessType() {
		return wirelessType;
	}

	public void setWirelessType(int wirelessType) {
		this.wirelessType = wirelessType;
	}

	public int getSwitchTdma() {
		return switchTdma;
	}

	public void setSwitchTdma(int switchTdma) {
		this.switchTdma = switchTdma;
	}

	public int getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

	public int getChannelWidth() {
		return channelWidth;
	}

	public void setChannelWidth(int channelWidth) {
		this.channelWidth = channelWidth;
	}

	public int getCableLoss() {
		return cableLoss;
	}

	public void setCableLoss(int cableLoss) {
		this.cableLoss = cableLoss;
	}

	public int getOutputPower() {
		return outputPower;
	}

	public void setOutputPower(int outputPower) {
		this.outputPower = outputPower;
	}

	public int getMxTxRate() {
		return mxTxRate;
	}

	public void setMxTxRate(int mxTxRate) {
		this.mxTxRate = mxTxRate;
	}

	public int getApIsolation() {
		return apIsolation;
	}

	public void setApIsolation(int apIsolation) {
		this.apIsolation = apIsolation;
	}

	public int getAutoDistance() {
		return autoDistance;
	}

	public void setAutoDistance(int autoDistance) {
		this.autoDistance = autoDistance;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getSecurityType() {
		return securityType;
	}

	public void setSecurityType(int securityType) {
		this.securityType = securityType;
	}

	public int getSecurityEncrypt() {
		return securityEncrypt;
	}

	public void setSecurityEncrypt(int securityEncrypt) {
		this.securityEncrypt = securityEncrypt;
	}
}
