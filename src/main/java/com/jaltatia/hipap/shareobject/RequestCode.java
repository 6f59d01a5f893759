/*
 * Defines the numeric codes that name each message type in the protocol described below. Two byte
 * tags mark whether a payload is a JSON object or a file. Int constants then give the OK and ERR
 * status values and one number per operation. Within an operation the request and result constants
 * carry the same number, so a reply is identified by the same value as the request it answers. No
 * two operations share a value, and numbers are grouped in ranges by area: session, devices,
 * firmware, schedules and tasks, rules and alerts, users, preferences, logs, then extended device
 * editing.
 */
package com.jaltatia.hipap.shareobject;

/**
 *
 * 协议主要格式为：
 * JSONObject \n\n(表示发送数据开始)
 *     msg_len(byte数组)\n\n (byte数组)
 *     fileContent(byte数组\n\n
 * JSONObject;
 * 后续接文件内容；
 * 整个数据包以\n\n结尾
 */
public class RequestCode {
    /**
     * These are byte-typed payload tags, separate from the int operation codes below. Their values
     * 1 and 2 equal LOGIN_REQUEST and LOGOUT_REQUEST, so a number is only meaningful together with
     * the field it was read from.
     */
    public static final byte JSONObject = 1;
    public static final byte FileObject = 2;

    public static final int OK = 0;
    /**
     * ERR is derived rather than written out: 0 - 1 gives -1, and changing OK moves ERR with it.
     */
    public static final int ERR = OK - 1;

    /**
     * Login pairs 1 with 1, and the result constant is named LOGIN_REQUEST_RESULT rather than
     * LOGIN_RESULT. Code that looks up result names by pattern must allow for this.
     */
    public static final int LOGIN_REQUEST = 1;     //登录请求
    public static final int LOGIN_REQUEST_RESULT = 1;   //登录结果
    public static final int LOGOUT_REQUEST = 2;    //退出请求
    /**
     * SYN_SESSION has no result constant. Values 4 and 5 are unassigned, and device codes start at
     * 6.
     */
    public static final int SYN_SESSION = 3;       //同步Session（需重连情况下）
    public static final int GET_DEVICE_LIST_REQUEST = 6;   //获取设备列表，remove device
    public static final int GET_DEVICE_LIST_RESULT = 6;   //获取设备列表，remove device
    public static final int GET_DEVICE_TREE_REQUEST = 7;    //获取树级设备组结构
    public static final int GET_DEVICE_TREE_RESULT = 7;    //获取树级设备组结构
    public static final int EDIT_DEVICE_TREE_REQUEST = 8;   //编辑树级设备组结构
    public static final int EDIT_DEVICE_TREE_RESULT = 8;   //编辑树级设备组结构

    public static final int ADD_DEVICE_REQUEST = 9;       //添加设备
    public static final int ADD_DEVICE_RESULT = 9;       //添加设备
    public static final int REBOOT_DEVICE_REQUEST = 10;      //重启设备
    public static final int REBOOT_DEVICE_RESULT = 10;      //重启设备
    public static final int UPGRADE_DEVICE_REQUEST = 11;     //升级设备
    public static final int UPGRADE_DEVICE_RESULT = 11;     //升级设备
    public static final int ADD_TASK_REQUEST = 12;        //添加任务(批量)
    public static final int ADD_TASK_RESULT = 12;        //添加任务(批量)
    /**
     * DISCOVERY lacks the _REQUEST suffix but still pairs with DISCOVERY_RESULT on 13.
     */
    public static final int DISCOVERY = 13;         //组网搜索(发现二层新设备)
    public static final int DISCOVERY_RESULT = 13;         //组网搜索(发现二层新设备)
    public static final int DEL_REBOOT_TASK_REQUEST = 14;    //删除重启设备任务
    public static final int DEL_REBOOT_TASK_RESULT = 14;    //删除重启设备任务
    public static final int DEL_UPGRADE_TASK_REQUEST = 15;   //删除升级设备任务
    public static final int DEL_UPGRADE_TASK_RESULT = 15;   //删除升级设备任务
    public static final int DEL_DISCOVERY_TASK_REQUEST = 16; //删除组网搜索任务
    public static final int DEL_DISCOVERY_TASK_RESULT = 16; //删除组网搜索任务

    /**
     * Delete and edit for single devices use 17 and 18 and follow the same request/result pairing.
     */
    public static final int DEL_DEVICE_REQUEST = 17;
    public static final int DEL_DEVICE_RESULT = 17;
    public static final int EDIT_DEVICE_INFO_REQUEST = 18;
    public static final int EDIT_DEVICE_INFO_RESULT = 18;

    /**
     * Backup, list and restore take 19, 20 and 21 as paired codes.
     */
    public static final int BACKUP_DEVICE_REQUEST = 19; //单台备份配置
    public static final int BACKUP_DEVICE_RESULT = 19;
    public static final int GET_DEVICE_BACKUP_LIST_REQUEST = 20;
    public static final int GET_DEVICE_BACKUP_LIST_RESULT = 20;
    public static final int RESTORE_DEVICE_REQUEST = 21;
    public static final int RESTORE_DEVICE_RESULT = 21;

    public static final int CFG_DEVICE_REQUEST = 22;
    public static final int CFG_DEVICE_RESULT = 22;
    public static final int CONNECT_DEVICE_REQUEST = 23;     //建立与设备的连接
    public static final int CONNECT_DEVICE_RESULT = 23;     //建立与设备的连接
    public static final int DISCONNECT_DEVICE_REQUEST = 24;  //断开与设备的连接
    public static final int DISCONNECT_DEVICE_RESULT = 24;  //断开与设备的连接

    /**
     * Ping and speed test each have three pairs: one to start the test, one to query its status
     * and one to delete its task (25/26/29 and 27/28/30).
     */
    public static final int PING_DEVICE_REQUEST = 25;        //设备ping 测试
    public static final int PING_DEVICE_RESULT = 25;        //设备ping 测试
    public static final int GET_PING_STATUS_REQUEST = 26;       //获取ping状态
    public static final int GET_PING_STATUS_RESULT = 26;       //获取ping状态
    public static final int SPEEDTEST_DEVICE_REQUEST = 27;       //设备速度测试
    public static final int SPEEDTEST_DEVICE_RESULT = 27;       //设备速度测试
    public static final int GET_DEVICE_SPEEDTEST_REQUEST = 28;        //获取速率测试状态信息
    public static final int GET_DEVICE_SPEEDTEST_RESULT = 28;        //获取速率测试状态信息
    public static final int DEL_PING_TASK_REQUEST = 29;              //删除ping 任务
    public static final int DEL_PING_TASK_RESULT = 29;              //删除ping 任务
    public static final int DEL_SPEEDTEST_TASK_REQUEST = 30;            //删除速度测试任务
    public static final int DEL_SPEEDTEST_TASK_RESULT = 30;            //删除速度测试任务
    public static final int CRASH_DETECT_REQUEST = 31;        //请求崩溃检测
    public static final int CRASH_DETECT_RESULT = 31;        //请求崩溃检测
    public static final int GET_DEVICE_STATUSINFO_REQUEST = 32;        //获取设备信息(cpu, memory)
    public static final int GET_DEVICE_STATUSINFO_RESULT = 32;        //获取设备信息(cpu, memory)
    /**
     * REBOOT_ONEDEVICE_RESULT (33) and UPGRADE_ONEDEVICE_RESULT (35) have no matching request
     * constant. They flank the reconnect pair on 34.
     */
    public static final int REBOOT_ONEDEVICE_RESULT = 33;
    public static final int RECONNECT_REQUEST = 34;
    public static final int RECONNECT_RESULT = 34;
    public static final int UPGRADE_ONEDEVICE_RESULT = 35;

    /**
     * Group management occupies 36 to 39, which closes the device range just below the firmware
     * range at 40.
     */
    public static final int ADD_GROUP_REQUEST = 36;
    public static final int ADD_GROUP_RESULT = 36;
    public static final int GET_GROUP_LIST_REQUEST = 37;
    public static final int GET_GROUP_LIST_RESULT = 37;
    public static final int DEL_GROUP_REQUEST = 38;
    public static final int DEL_GROUP_RESULT = 38;
    public static final int EDIT_GROUP_REQUEST = 39;
    public static final int EDIT_GROUP_RESULT = 39;

	/**
	 * This block uses 100 to 104 but is declared before the lower firmware codes. File order does
	 * not follow numeric order, so check every value, not the neighbouring lines, before adding a
	 * new code.
	 */
	public static final int EDIT_MANAGE_DEVICE_INFO_REQUEST = 100;
	public static final int EDIT_MANAGE_DEVICE_INFO_RESULT = 100;
	public static final int EDIT_DEVICE_DETAIL_REQUEST = 101;
	public static final int EDIT_DEVICE_DETAIL_RESULT = 101;
	public static final int GET_DEVICE_WIRELESS_INFO_REQUEST = 102;
	public static final int GET_DEVICE_WIRELESS_INFO_RESULT = 102;
	public static final int GET_DEVICE_WIRELESS_TBL_REQUEST = 103; //获取wireless表格
	public static final int GET_DEVICE_WIRELESS_TBL_RESULT = 103;
	public static final int GET_DEVICE_WIRELESS_ALL_INFO_REQUEST = 104; //获取wireless详细
	public static final int GET_DEVICE_WIRELESS_ALL_INFO_RESULT = 104;

	/**
	 * Firmware operations use 40 to 47. Values 48 and 49 are unassigned before schedules begin at
	 * 50.
	 */
	public static final int GET_FIRMWARE_LIST_REQUEST = 40;
	public static final int GET_FIRMWARE_LIST_RESULT = 40;
	public static final int ADD_FIRMWARE_INFO_REQUEST = 41;
	public static final int ADD_FIRMWARE_INFO_RESULT = 41;
	public static final int ADD_FIRMWARE_FILE_REQUEST = 42;
	public static final int ADD_FIRMWARE_FILE_RESULT = 42;
	public static final int DEL_FIRMWARE_REQUEST = 43;
	public static final int DEL_FIRMWARE_RESULT = 43;
	public static final int ACTIVATE_FIRMWARE_REQUEST = 44;
	public static final int ACTIVATE_FIRMWARE_RESULT = 44;
	public static final int DEACTIVATE_FIRMWARE_REQUEST = 45;
	public static final int DEACTIVATE_FIRMWARE_RESULT = 45;
	public static final int EDIT_FIRMWARE_TREE_REQUEST = 46;
	public static final int EDIT_FIRMWARE_TREE_RESULT = 46;
	public static final int GET_FIRMWARE_TREE_REQUEST = 47;
	public static final int GET_FIRMWARE_TREE_RESULT = 47;

	/**
	 * Schedule and task operations run from 50 to 61. Values 62 to 69 are unassigned.
	 */
	public static final int GET_SCHEDULE_LIST_REQUEST = 50;
	public static final int GET_SCHEDULE_LIST_RESULT = 50;
	public static final int GET_RUNNING_TASK_LIST_REQUEST = 51;
	public static final int GET_RUNNING_TASK_LIST_RESULT = 51;
	public static final int GET_COMPLETED_TASK_LIST_REQUEST = 52;
	public static final int GET_COMPLETED_TASK_LIST_RESULT = 52;
	public static final int DEL_SCHEDULE_REQUEST = 53;
	public static final int DEL_SCHEDULE_RESULT = 53;
	public static final int ACTIVATE_SCHEDULE_REQUEST = 54;
	public static final int ACTIVATE_SCHEDULE_RESULT = 54;
	public static final int DEACTIVATE_SCHEDULE_REQUEST = 55;
	public static final int DEACTIVATE_SCHEDULE_RESULT = 55;
	public static final int DEL_RUNNING_TASK_REQUEST = 56;
	public static final int DEL_RUNNING_TASK_RESULT = 56;
	public static final int DEL_COMPLETED_TASK_REQUEST = 57;
	public static final int DEL_COMPLETED_TASK_RESULT = 57;
	public static final int ADD_SCHEDULE_REQUEST = 58;
	public static final int ADD_SCHEDULE_RESULT = 58;
	public static final int GET_FAILED_TASK_LIST_REQUEST = 59;
	public static final int GET_FAILED_TASK_LIST_RESULT = 59;
	public static final int EDIT_SCHEDULE_REQUEST = 60;
	public static final int EDIT_SCHEDULE_RESULT = 60;
	public static final int RUN_SCHEDULE_REQUEST = 61;
	public static final int RUN_SCHEDULE_RESULT = 61;

	/**
	 * Rules and alerts share one range from 70 to 79. EDIT_RULE sits at 79, after the alert codes,
	 * instead of next to the other rule codes.
	 */
	public static final int GET_RULE_LIST_REQUEST = 70;
	public static final int GET_RULE_LIST_RESULT = 70;
	public static final int ADD_RULE_REQUEST = 71;
	public static final int ADD_RULE_RESULT = 71;
	public static final int DEL_RULE_REQUEST = 72;
	public static final int DEL_RULE_RESULT = 72;
	public static final int ACTIVATE_RULE_REQUEST = 73;
	public static final int ACTIVATE_RULE_RESULT = 73;
	public static final int DEACTIVATE_RULE_REQUEST = 74;
	public static final int DEACTIVATE_RULE_RESULT = 74;
	public static final int GO_RULE_REQUEST = 75;
	public static final int GO_RULE_RESULT = 75;
	public static final int GET_ALERT_LIST_REQUEST = 76;
	public static final int GET_ALERT_LIST_RESULT = 76;
	public static final int CHECK_ALERT_REQUEST = 77;
	public static final int CHECK_ALERT_RESULT = 77;
	public static final int DEL_ALERT_REQUEST = 78;
	public static final int DEL_ALERT_RESULT = 78;
	public static final int EDIT_RULE_REQUEST = 79;
	public static final int EDIT_RULE_RESULT = 79;

	/**
	 * User and role operations use 80 to 84.
	 */
	public static final int GET_USER_LIST_REQUEST = 80;
	public static final int GET_USER_LIST_RESULT = 80;
	public static final int ADD_USER_REQUEST = 81;
	public static final int ADD_USER_RESULT = 81;
	public static final int DEL_USER_REQUEST = 82;
	public static final int DEL_USER_RESULT = 82;
	public static final int EDIT_USER_REQUEST = 83;
	public static final int EDIT_USER_RESULT = 83;
	public static final int GET_ROLE_LIST_REQUEST = 84;
	public static final int GET_ROLE_LIST_RESULT = 84;

	/**
	 * Preferences use 90 and 91. Values 92 and 93 are unassigned.
	 */
	public static final int SET_PREFERENCE_REQUEST = 90;
	public static final int SET_PREFERENCE_RESULT = 90;
	public static final int GET_PREFERENCE_REQUEST = 91;
	public static final int GET_PREFERENCE_RESULT = 91;

    /**
     * Log codes are declared in the order 98, 97, 95. Values 94 and 96 are taken by
     * SET_TASK_PROC_REQUEST and ADD_TREE further down, and 99 is unassigned.
     */
    public static final int GET_LOG_REQUEST = 98;
    public static final int GET_LOG_RESULT = 98;

    public static final int CLEAR_LOG_REQUEST = 97;
    public static final int CLEAR_LOG_RESULT = 97;
    public static final int DEL_LOG_REQUEST = 95;
    public static final int DEL_LOG_RESULT = 95;


    /**
     * Codes from 201 upward form a separate range. EDIT_DEVICE_LOGIN_INFO (201) and
     * EDIT_MANAGE_DEVICE_LOGIN_INFO (204) are distinct operations, per their existing comments.
     */
    public static final int EDIT_DEVICE_LOGIN_INFO_REQUEST = 201; //编辑nmscore中设备档案
    public static final int EDIT_DEVICE_LOGIN_INFO_RESULT = 201;
	/**
	 * The two removal-from-group operations take 202 and 203 and keep the request/result pairing.
	 */
	public static final int DEL_DEVICE_FROM_GROUP_REQUEST = 202;
	public static final int DEL_DEVICE_FROM_GROUP_RESULT = 202;
	public static final int DEL_FIRMWARE_FROM_GROUP_REQUEST = 203;
	public static final int DEL_FIRMWARE_FROM_GROUP_RESULT = 203;

    public static final int EDIT_MANAGE_DEVICE_LOGIN_INFO_REQUEST = 204;  //编辑(可以不仅仅是账号密码)manage中设备档案
    public static final int EDIT_MANAGE_DEVICE_LOGIN_INFO_RESULT = 204;

	/**
	 * ADD_TREE and SET_TASK_PROC_REQUEST each stand alone with no result counterpart, and they
	 * fill 96 and 94 inside the log range.
	 */
	public static final int ADD_TREE = 96;
    public static final int SET_TASK_PROC_REQUEST = 94;

    /**
     * IPSCAN_REQUEST is the highest value declared and has no result constant. The next free
     * number above it is 206.
     */
    public static final int IPSCAN_REQUEST = 205;


}
