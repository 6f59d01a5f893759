package com.jaltatia.hipap.shareobject;

/**
 * Names the device group that an uploaded firmware file is added to.
 */
public class FirmwareFileMessage {
	private long groupID;

	public long getGroupID() {
		return groupID;
	}
}
