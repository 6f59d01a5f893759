/*
 * Defines the int constants shared by the tdmp code: message ids, error numbers, client process
 * states and connection states. The groups reuse small values; for example, PROC_CONNECTING and
 * CONN_STATUS_CONNECTING are both 1, so an int alone does not show which group it belongs to.
 */
package com.jaltatia.hipap.server.tdmp;

public class TdmpHelper {
	// system
	public static final int MSG_ID_VOID = 0x0000;
	/**
	 * System ids run from 0x0000 up to MSG_ID_SYS_MAX, 0x00FF. User ids start at 0x0100, so the
	 * two ranges do not overlap.
	 */
	public static final int MSG_ID_SYS_EXIT = 0x0001;
	public static final int MSG_ID_SYS_MAX = 0x00FF;

	// user define
	public static final int MSG_ID_USR_MANAGER_START = 0x0100;
	/**
	 * User ids here run consecutively from 0x0100 through 0x0114. Those marked notice are 0x0105,
	 * 0x0107, 0x010E and 0x010F through 0x0112.
	 */
	public static final int MSG_ID_USR_MANAGER_STOP = 0x0101;

	public static final int MSG_ID_USR_MANAGER_STATUS_GET = 0x0102;
	public static final int MSG_ID_USR_SYSINFO_GET = 0x0103;
	public static final int MSG_ID_USR_STATUSINFO_GET = 0x0104;
	public static final int MSG_ID_USR_REBOOT = 0x0105; // notice
	public static final int MSG_ID_USR_FM_UP = 0x0106;
	public static final int MSG_ID_USR_FM_UP_START = 0x0107; // notice
	public static final int MSG_ID_USR_FM_UP_END = 0x0108;
	public static final int MSG_ID_USR_CONFIG_VER_GET = 0x0109;
	public static final int MSG_ID_USR_CONFIG_FILE_GET = 0x010A;
	public static final int MSG_ID_USR_CONFIG_FILE_SET = 0x010B;
	public static final int MSG_ID_USR_WIRELESS_CFG_GET = 0x010C;
	public static final int MSG_ID_USR_WIRELESS_CFG_SET = 0x010D;
	public static final int MSG_ID_USR_PEER_CLOSE = 0x010E; // notice
	public static final int MSG_ID_USR_CONFIG_FILE_GET_START = 0x010F;// notice
	public static final int MSG_ID_USR_CONFIG_FILE_GET_END = 0x0110;// notice
	public static final int MSG_ID_USR_CONFIG_FILE_SET_START = 0x0111;// notice
	public static final int MSG_ID_USR_CONFIG_FILE_SET_END = 0x0112;// notice
	public static final int MSG_ID_USR_WIRELESS_TBL_GET = 0x0113;
	public static final int MSG_ID_USR_WIRELESS_TBL_SET = 0x0114;

	/**
	 * 0x8103 is 0x0103, the value of MSG_ID_USR_SYSINFO_GET, with bit 0x8000 added. That places it
	 * well above the consecutive block but still within MSG_ID_USR_MAX, 0xFFFF.
	 */
	public static final int MSG_ID_USER_SYSINFO_SET = 0x8103;
	
	public static final int MSG_ID_USR_MAX = 0xFFFF;

	// error number
	public static final int ERR_SUCCESS = 0;
	/**
	 * ERR_SUCCESS is 0 and every failure code is negative, running from -1 through -18 without
	 * gaps. A test of result < 0 therefore matches each of them.
	 */
	public static final int ERR_FAILED = -1;
	public static final int ERR_INVALID_VALUE = -2;
	public static final int ERR_INVALID_MSGID = -3;
	public static final int ERR_START_CONN = -4;
	public static final int ERR_STOP_CONN = -5;
	public static final int ERR_GET_CONN_STATUS = -6;
	public static final int ERR_CONN_NOT_BUILT = -7;
	public static final int ERR_NULL_PARAM = -8;
	public static final int ERR_SCPTO = -9;
	public static final int ERR_SCPFROM = -10;
	public static final int ERR_FMUP_START = -11;
	public static final int ERR_FMUP_END = -12;
	public static final int ERR_SYSINFO_GET = -13;
	public static final int ERR_STATUSINFO_GET = -14;
	
	public static final int ERR_REBOOT = -15;
	public static final int ERR_CONFIG_FILE_GET = -16;
	public static final int ERR_CONFIG_FILE_SET = -17;
	public static final int ERR_CONFIG_VER = -18;

	// semaphore status define for client
	public static final int PROC_NONE = 0;
	/**
	 * PROC_ values start at PROC_NONE = 0. The CONN_STATUS_ group below adds CONNECTED and
	 * DISCONNECTED as 3 and 4.
	 */
	public static final int PROC_CONNECTING = 1;
	public static final int PROC_DISCONNECTING = 2;

	// connection status define
	public static final int CONN_STATUS_UNKNOWN = 0;
	/**
	 * CONN_STATUS_UNKNOWN is 0, so an int status left at its default reads as unknown.
	 */
	public static final int CONN_STATUS_CONNECTING = 1;
	public static final int CONN_STATUS_DISCONNECTING = 2;
	public static final int CONN_STATUS_CONNECTED = 3;
	public static final int CONN_STATUS_DISCONNECTED = 4;
}
