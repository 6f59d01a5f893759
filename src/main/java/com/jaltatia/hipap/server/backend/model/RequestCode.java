/*
 * Holds the protocol constants the backend uses: two byte flags for the payload kind, int
 * operation codes grouped by feature, and two status values. Each result constant has the same
 * value as its request, so a reply carries the code of the request it answers.
 */
package com.jaltatia.hipap.server.backend.model;

/**
 * All fields are static final primitives set from constants, so Java inlines them into every class
 * that uses them; changing a value means recompiling those classes, and both ends of a connection
 * must agree on the numbers.
 */
public class RequestCode {
	
	//flag
	public static final byte JSONObject = 0x01;
	/**
	 * Flags are byte-typed, unlike the int codes below; they are a separate set, and their values
	 * overlap the codes, since both start at 0x01.
	 */
	public static final byte FileObject = 0x02;

	//code
	public static final int LOGIN_REQUEST = 0x01;
	/**
	 * A request and its result have equal values, so Java rejects both as case labels in one
	 * switch; a dispatcher can name only one of each pair.
	 */
	public static final int LOGIN_REQUEST_RESULT = 0x01;
	
	/**
	 * LOGOUT_REQUEST has no result constant paired with it here.
	 */
	public static final int LOGOUT_REQUEST = 0x02;

	
	///////////////////////////TASK MANAGEMENT/////////////////////////////////////////////////////////////
	
	public static final int GET_DEVICE_LIST_REQUEST = 0x06;
	/**
	 * Task management codes run from 0x06 to 0x1F with one value per operation and no repeats
	 * inside the group.
	 */
	public static final int GET_DEVICE_LIST_RESULT = 0x06;
	
	public static final int GET_DEVICE_TREE_REQUEST = 0x07;
	public static final int GET_DEVICE_TREE_RESULT = 0x07;
	
	public static final int EDIT_DEVICE_TREE_REQUEST = 0x08;
	public static final int EDIT_DEVICE_TREE_RESULT = 0x08;
	
	public static final int ADD_DEVICE_REQUEST = 0x09;
	public static final int ADD_DEVICE_RESULT = 0x09;
	
	//REBOOT TASK
	public static final int REBOOT_DEVICE_REQUEST = 0x0A;
	public static final int REBOOT_DEVICE_RESULT = 0x0A;	
	
	//UPGRADE TASK
	public static final int UPGRADE_DEVICE_REQUEST = 0x0B;
	public static final int UPGRADE_DEVICE_RESULT = 0x0B;
	
	//CREATE TASK REQUEST
	public static final int ADD_TASK_REQUEST = 0x0C;
	public static final int ADD_TASK_RESULT = 0x0C;
	
	/**
	 * DISCOVERY and DISCOVERY_RESULT follow the same pairing as the others even though the request
	 * name has no _REQUEST suffix.
	 */
	public static final int DISCOVERY = 0x0D;
	public static final int DISCOVERY_RESULT = 0x0D;
	
	public static final int DEL_REBOOT_TASK_REQUEST = 0x0E;
	public static final int DEL_REBOOT_TASK_RESULT = 0x0E;
	
	public static final int DEL_UPGRADE_TASK_REQUEST = 0x0F;
	public static final int DEL_UPGRADE_TASK_RESULT = 0x0F;
	
	public static final int DEL_DISCOVERY_TASK_REQUEST = 0x10;
	public static final int DEL_DISCOVERY_TASK_RESULT = 0x10;
	
	public static final int DEL_DEVICE_REQUEST = 0x11;
	public static final int DEL_DEVICE_RESULT = 0x11;	
	
	public static final int EDIT_DEVICE_INFO_REQUEST = 0x12;
	public static final int EDIT_DEVICE_INFO_RESULT = 0x12;	
	
	public static final int BACKUP_DEVICE_REQUEST = 0x13;
	public static final int BACKUP_DEVICE_RESULT = 0x13;	
	
	public static final int GET_DEVICE_BACKUP_LIST_REQUEST = 0x14;
	public static final int GET_DEVICE_BACKUP_LIST_RESULT = 0x14;	

	public static final int RESTORE_DEVICE_REQUEST = 0x15;
	public static final int RESTORE_DEVICE_RESULT = 0x15;	

	public static final int CFG_DEVICE_REQUEST = 0x16;
	public static final int CFG_DEVICE_RESULT = 0x16;
	
	public static final int CONNECT_DEVICE_REQUEST = 0x17;
	public static final int CONNECT_DEVICE_RESULT = 0x17;	

	public static final int DISCONNECT_DEVICE_REQUEST = 0x18;
	public static final int DISCONNECT_DEVICE_RESULT = 0x18;		

	public static final int PING_DEVICE_REQUEST = 0x19;
	public static final int PING_DEVICE_RESULT = 0x19;	

	public static final int GET_PING_STATUS_REQUEST = 0x1A;
	public static final int GET_PING_STATUS_RESULT = 0x1A;	

	public static final int SPEEDTEST_DEVICE_REQUEST = 0x1B;
	public static final int SPEEDTEST_DEVICE_RESULT = 0x1B;	
	
	public static final int GET_DEVICE_SPEEDTEST_REQUEST = 0x1C;
	public static final int GET_DEVICE_SPEEDTEST_RESULT = 0x1C;	

	public static final int DEL_PING_TASK_REQUEST = 0x1D;
	public static final int DEL_PING_TASK_RESULT = 0x1D;	
	
	public static final int DEL_SPEEDTEST_TASK_REQUEST = 0x1E;
	public static final int DEL_SPEEDTEST_TASK_RESULT = 0x1E;		
	
	/**
	 * 0x1F is the last task code; the firmware group starts at 0x28, leaving 0x20 to 0x27
	 * unassigned.
	 */
	public static final int CRASH_DETECT_REQUEST = 0x1F;
	public static final int CRASH_DETECT_RESULT = 0x1F;

	///////////////////////////FIRMWARE MANAGEMENT/////////////////////////////////////////////////////////////

	public static final int GET_FIRMWARE_LIST_REQUEST = 0x28;
	/**
	 * Firmware codes fill 0x28 to 0x2F without gaps.
	 */
	public static final int GET_FIRMWARE_LIST_RESULT = 0x28;	
	
	public static final int ADD_FIRMWARE_INFO_REQUEST = 0x29;
	public static final int ADD_FIRMWARE_INFO_RESULT = 0x29;	
	
	public static final int ADD_FIRMWARE_FILE_REQUEST = 0x2A;
	public static final int ADD_FIRMWARE_FILE_RESULT = 0x2A;	
	
	public static final int DEL_FIRMWARE_REQUEST = 0x2B;
	public static final int DEL_FIRMWARE_RESULT = 0x2B;
	
	public static final int ACTIVATE_FIRMWARE_REQUEST = 0x2C;
	public static final int ACTIVATE_FIRMWARE_RESULT = 0x2C;
	
	public static final int DEACTIVATE_FIRMWARE_REQUEST = 0x2D;
	public static final int DEACTIVATE_FIRMWARE_RESULT = 0x2D;

	public static final int EDIT_FIRMWARE_TREE_REQUEST = 0x2E;
	public static final int EDIT_FIRMWARE_TREE_RESULT = 0x2E;	
	
	public static final int GET_FIRMWARE_TREE_REQUEST = 0x2F;
	public static final int GET_FIRMWARE_TREE_RESULT = 0x2F;	
	

	///////////////////////////SCHEDULE MANAGEMENT/////////////////////////////////////////////////////////////
	
	public static final int GET_SCHEDULE_LIST_REQUEST = 0x32;
	/**
	 * Schedule codes fill 0x32 to 0x39 without gaps; 0x30 and 0x31 are unassigned.
	 */
	public static final int GET_SCHEDULE_LIST_RESULT = 0x32;	
	
	public static final int GET_RUNNING_TASK_LIST_REQUEST = 0x33;
	public static final int GET_RUNNING_TASK_LIST_RESULT = 0x33;	
	
	public static final int GET_COMPLETED_TASK_LIST_REQUEST = 0x34;
	public static final int GET_COMPLETED_TASK_LIST_RESULT = 0x34;	

	public static final int DEL_SCHEDULE_REQUEST = 0x35;
	public static final int DEL_SCHEDULE_RESULT = 0x35;

	public static final int ACTIVATE_SCHEDULE_REQUEST = 0x36;
	public static final int ACTIVATE_SCHEDULE_RESULT = 0x36;
	
	public static final int DEACTIVATE_SCHEDULE_REQUEST = 0x37;
	public static final int DEACTIVATE_SCHEDULE_RESULT = 0x37;
	
	public static final int DEL_RUNNING_TASK_REQUEST = 0x38;
	public static final int DEL_RUNNING_TASK_RESULT = 0x38;
	
	public static final int DEL_COMPLETED_TASK_REQUEST = 0x39;
	public static final int DEL_COMPLETED_TASK_RESULT = 0x39;
	
	///////////////////////////RULE MANAGEMENT/////////////////////////////////////////////////////////////

	public static final int GET_RULE_LIST_REQUEST = 0x46;
	/**
	 * Rule and alert codes share one block, 0x46 to 0x4E, so only 0x4F remains free before the
	 * user block begins at 0x50.
	 */
	public static final int GET_RULE_LIST_RESULT = 0x46;	
	
	public static final int ADD_RULE_REQUEST = 0x47;
	public static final int ADD_RULE_RESULT = 0x47;	
	
	public static final int DEL_RULE_REQUEST = 0x48;
	public static final int DEL_RULE_RESULT = 0x48;	
	
	public static final int ACTIVATE_RULE_REQUEST = 0x49;
	public static final int ACTIVATE_RULE_RESULT = 0x49;
	
	public static final int DEACTIVATE_RULE_REQUEST = 0x4A;
	public static final int DEACTIVATE_RULE_RESULT = 0x4A;
	
	public static final int GO_RULE_REQUEST = 0x4B;
	public static final int GO_RULE_RESULT = 0x4B;		
	
	public static final int GET_ALERT_LIST_REQEST = 0x4C;
	public static final int GET_ALERT_LIST_RESULT = 0x4C;	
	
	public static final int CHECK_ALERT_REQUEST = 0x4D;
	public static final int CHECK_ALERT_RESULT = 0x4D;		

	public static final int DEL_ALERT_REQUEST = 0x4E;
	public static final int DEL_ALERT_RESULT = 0x4E;
	
	///////////////////////////USER MANAGEMENT/////////////////////////////////////////////////////////////
	
	public static final int GET_USER_LIST_REQUEST = 0x50;
	/**
	 * User codes run 0x50 to 0x54, and the setting codes below run 0x5A to 0x5D.
	 */
	public static final int GET_USER_LIST_RESULT = 0x50;	
	
	public static final int ADD_USER_REQUEST = 0x51;
	public static final int ADD_USER_RESULT = 0x51;	
	
	public static final int DEL_USER_REQUEST = 0x52;
	public static final int DEL_USER_RESULT = 0x52;	
	
	public static final int EDIT_USER_REQUEST = 0x53;
	public static final int EDIT_USER_RESULT = 0x53;
	
	public static final int GET_ROLE_LIST_REQUEST = 0x54;
	public static final int GET_ROLE_LIST_RESULT = 0x54;
	
	///////////////////////////HIPAP SETTING/////////////////////////////////////////////////////////////
	
	public static final int SET_MAIL_SERVER_IP_REQUEST = 0x5A;
	/**
	 * Setting and reading the mail server IP and port take four separate codes, 0x5A to 0x5D.
	 */
	public static final int SET_MAIL_SERVER_IP_RESULT = 0x5A;	
	
	public static final int SET_MAIL_SERVER_PORT_REQUEST = 0x5B;
	public static final int SET_MAIL_SERVER_PORT_RESULT = 0x5B;		

	public static final int GET_MAIL_SERVER_IP_REQUEST = 0x5C;
	public static final int GET_MAIL_SERVER_IP_RESULT = 0x5C;	
	
	public static final int GET_MAIL_SERVER_PORT_REQUEST = 0x5D;
	public static final int GET_MAIL_SERVER_PORT_RESULT = 0x5D;	
	
	///////////////////////////LOG MANAGEMENT/////////////////////////////////////////////////////////////
	
	public static final int GET_LOG_REQUEST = 0x62;
	/**
	 * The log group is listed out of numeric order: GET_LOG uses 0x62 while CLEAR_LOG, declared
	 * after it, uses 0x61.
	 */
	public static final int GET_LOG_RESULT = 0x62;	
	
	public static final int CLEAR_LOG_REQUEST = 0x61;
	public static final int CLEAR_LOG_RESULT = 0x61;	
	
	//Error code
	public static final int OK = 0x00;
	/**
	 * Status values: OK is 0 and ERR is -1, a value no operation code uses since every code above
	 * is positive.
	 */
	public static final int ERR = -1;

}
