/*
 * Plain holder for four integer wireless attributes with public getters and setters and no checks;
 * with no constructor declared, every field starts at 0 until its setter runs.
 */
package com.jaltatia.hipap.server.db.model;

public class DeviceWirelessTbl {

	private int frequency;
	private int channelWidthFlag;
	private int DFSFlag;
	private int maxTxPower;

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getChannelWidthFlag() {
		return channelWidthFlag;
	}

	public void setChannelWidthFlag(int channelWidthFlag) {
		this.channelWidthFlag = channelWidthFlag;
	}

	public int getDFSFlag() {
		return DFSFlag;
	}

	public void setDFSFlag(int DFSFlag) {
		this.DFSFlag = DFSFlag;
	}

	public int getMaxTxPower() {
		return maxTxPower;
	}

	public void setMaxTxPower(int maxTxPower) {
		this.maxTxPower = maxTxPower;
	}

}
