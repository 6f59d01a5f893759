/*
 * Immutable record of one device's ping outcome. The constructor takes every value once and only
 * getters follow, so a PingPair never changes after it is built.
 */
package com.jaltatia.hipap.server.backend.feature;

/**
 * The ping result of one device as the ping polling returns it.
 */
public class PingPair {
	private Long deviceID;
	private String deviceName;
	private String ip;
	/**
	 * The counts, the loss rate and rtt stay as text, exactly as passed in. Nothing here parses or
	 * range-checks them, so a caller that needs numbers must convert them itself.
	 */
	private String sent;
	private String received;
	private String lossRate;
	private String rtt;

	public PingPair(Long deviceID, String deviceName, String ip, String sent, String received,
			String lossRate, String rtt) {
		this.deviceID = deviceID;
		this.deviceName = deviceName;
		this.ip = ip;
		this.sent = sent;
		this.received = received;
		this.lossRate = lossRate;
		this.rtt = rtt;
	}

	public Long getDeviceID() {
		return deviceID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getIp() {
		return ip;
	}

	public String getSent() {
		return sent;
	}

	public String getReceived() {
		return received;
	}

	public String getLossRate() {
		return lossRate;
	}

	public String getRtt() {
		return rtt;
	}
}
