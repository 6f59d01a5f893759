/*
 * Holds one log row for the spreadsheet export, with headers giving the column titles in order.
 */
package com.jaltatia.hipap.server.backend.service;

class LogTuple{
	public static String headers[] = {"Time","Message","Type","Device Name","MAC Address","IP Address"};
	public Long time;
	public String message;
	public String type;
	public String deviceName;
	public String macAddress;
	public String ipAddress;
	public Long logID;
}
