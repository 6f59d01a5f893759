/*
 * Manages one device over a TDMP link, polling it on timers and running queued commands inside
 * run. A constructor and init load the device and check its address and SSH settings. run then
 * opens the link, checks the reported MAC against the database, and drains an integer command
 * queue that the Timer tasks and the public start and set methods fill. runCmd carries out each
 * command through TdmpSyncAPIs and copies the results into the DeviceMonitor record, the database
 * and DeviceService's shared maps. When the loop ends, run resets the device's live figures and
 * state, and closeHandler releases the timer and the TDMP environment.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.model.ConnectState;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.DeviceState;
import com.jaltatia.hipap.server.db.model.DeviceWirelessInfo;
import com.jaltatia.hipap.server.db.model.DeviceWirelessTbl;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessageQueue;
import com.jaltatia.hipap.server.tdmp.TdmpSyncAPIs;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageDeviceHandler extends AbstractTaskService {
    Logger logger = LoggerFactory.getLogger(ManageDeviceHandler.class);
    private Device device;
    /**
     * Public link phase: CONNECTING from init, ERROR on a bad setup or failed start, CONNECTED
     * once run passes the MAC check, and DISCONNECTED after the loop ends.
     */
    public ConnectState connectState;
    /**
     * Command codes added by the timer thread and by callers, and drained one at a time by run;
     * left null when init rejects the device's address or SSH settings.
     */
    private LinkedBlockingQueue<Integer> cmdQueue;
    private Timer cmdTimer;
    private String firmwareFilePath;
    private String backupFilePath;
    private String msg;
    private Long deviceID;
    /**
     * Holds one of OP_WAITING, OP_OK or OP_FAIL; REBOOT_CMD writes it, isRebooting reads it, and
     * setRebooting can reset it. upgradeResult works the same way for UPGRADE_CMD.
     */
    private int rebootResult=OP_WAITING;
    private int upgradeResult=OP_WAITING;
    private boolean isConnected=false;
    private boolean isManaged=false;
    private boolean isBackuping=false;
    private boolean isSetting=false;
    /**
     * Starts true; while it is false, a failed startManage in run changes neither connectState nor
     * the device state before the handler closes.
     */
    private boolean isSetError=true;
    private boolean isInitSuccess=false;
    private boolean isAbilityCheck=false;

    /**
     * Holds one handler for each SET_DEVICEINFO_CMD in cmdQueue, so the two queues are cleared
     * together whenever either is cleared.
     */
    private Queue<DeviceDetailHandler> deviceDetailQueue;

    /**
     * The config that SET_CFG sends; only setDeviceCfg and setMsgConfig replace it, because
     * GET_CFG reads into an object of its own.
     */
    private TdmpCmdMessage.MsgConfig msgConfig;
    private DeviceWirelessInfo wirelessInfo;

    private static final int OP_WAITING = 0;
    private static final int OP_OK      = 1;
    private static final int OP_FAIL    = -1;
    /**
     * Timeout for each request made after the link is up; startManage uses its own 30 second
     * limit.
     */
    private static final int REQUEST_TIME_OUT = 60000;  //ms
    private LogService log;

    TdmpCmdMessageQueue notifyCmdMsgQueue   = null;
    TdmpCmdMessage cmdMsg                   = null;
    TdmpCmdMessage.MsgDeviceSysInfo sysInfo = null;
    TdmpCmdMessage.MsgDeviceStatusInfo statusInfo = null;
    TdmpSyncAPIs tdmpApis                   = new TdmpSyncAPIs();

    /**
     * Command codes start at 1, so OP_WAITING (0), which run passes when a poll times out, falls
     * through to the default branch of runCmd.
     */
    public static final int SYSINFO_CMD       = 1;
    public static final int STATUSINFO_CMD    = 2;
    public static final int REBOOT_CMD        = 3;
    public static final int UPGRADE_CMD       = 4;
    public static final int BACKUP_CMD        = 5;
    public static final int GET_CFG           = 6;
    public static final int SET_CFG           = 7;
    public static final int SET_DEVICEINFO_CMD   = 8;
    public static final int GET_TBL           = 9;

    /**
     * Builds a handler from a request; init takes the device ID from jso when it has a deviceID
     * key and from the parameter otherwise.
     */
    public ManageDeviceHandler(JSONObject jso, Long deviceID)
    {
        super(jso);
        this.deviceID = deviceID;
        log = new LogService();
        msgConfig = new TdmpCmdMessage().new MsgConfig();

        deviceDetailQueue = new LinkedList<DeviceDetailHandler>();
        init();
    }

    /**
     * Takes an already loaded device. The database lookup and the address and credential checks in
     * init() are skipped, so the handler is always marked initialised.
     */
    public ManageDeviceHandler(Device device)
    {
        init(device);
        log = new LogService();
        msgConfig = new TdmpCmdMessage().new MsgConfig();

        deviceDetailQueue = new LinkedList<DeviceDetailHandler>();
    }

    public void init()
    {
        connectState=ConnectState.CONNECTING;
        this.device=new Device();//必须在使用前实例化，因为介于比较下面的赋值是空
        // A short-lived EntityManager is used for the lookup and closed in finally, whatever the
        // outcome.
        EntityManager em=DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        DeviceDAO dDao=new DeviceDAO(em);
        try{
            if(jso.containsKey("deviceID"))
            {
                this.device=dDao.find(Device.class,jso.getLong("deviceID"));
            }
            else
            {
                this.device=dDao.find(Device.class,deviceID);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            // A failed lookup returns with isInitSuccess still false and with no queue or timer
            // created.
            return;
        }finally
        {
            em.close();
        }
        if(this.device==null)
        {
            this.isInitSuccess = false;
            return;
        }
        // Any missing IP, username, password or port (a null or 0 port counts as missing) rejects
        // the device. For example, a device with both credentials but port 0 gets ERROR, while one
        // with no password gets INVALID_CREDENTIAL.
        if(this.device.getIpAddress()==null||this.device.getIpAddress().length()==0||this.device.getSshUsername()==null||this.device.getSshUsername().length()==0||this.device.getSshPassword()==null||this.device.getSshPassword().length()==0||this.device.getSshPort()==null||this.device.getSshPort()==0)
        {
            connectState=ConnectState.ERROR;
            if(this.device.getSshUsername()==null || this.device.getSshUsername().length()==0 || this.device.getSshPassword()==null||this.device.getSshPassword().length()==0) {
                /* no credential */
                logger.info("No credential for " + this.device.getIpAddress());

                setDeviceState(this.device, DeviceState.INVALID_CREDENTIAL);
            } else {
                setDeviceState(this.device, DeviceState.ERROR);
            }
        }
        else
        {
            // Only a device that passes every check gets a queue and a timer, and getInitSuccess
            // reports true only on this path.
            cmdQueue=new LinkedBlockingQueue<Integer>();
            cmdTimer=new Timer("ManageDevice Timer");
            this.isInitSuccess = true;
        }
    }
    public void init(Device device)
    {
        this.device=device;
        cmdQueue=new LinkedBlockingQueue<Integer>();
        cmdTimer=new Timer("ManageDevice Timer");
        this.isInitSuccess = true;
    }

    public void run() {
        logger.debug(RL.get("MANAGE_DEVICE_HANDLER.DEBUG.INIT_ENV"));
        tdmpApis.initEnv();
        logger.info(RL.get("MANAGE_DEVICE_HANDLER.INFO.START_MANAGE"));
        int manageResult = 0;
        // The current state is saved as the old state before it is replaced with CONNECTING.
        this.setDeviceOldState(device);
        setDeviceState(device, DeviceState.CONNECTING);
        manageResult = tdmpApis.startManage(device.getSshUsername(), device.getSshPassword(), device.getIpAddress(), device.getSshPort(),30 * 1000);
        if (0 != manageResult) {
            if(isSetError){
                logger.error(RL.get("MANAGE_DEVICE_HANDLER.ERROR.START_MANAGE_FAILED") + device.getDeviceID());
                connectState=ConnectState.ERROR;
                // A startManage result of -2 means the SSH login was refused, so the state becomes
                // INVALID_CREDENTIAL rather than the generic ERROR.
                if(manageResult == -2){
                    logger.info("Invalid credential for " + device.getIpAddress());
                    setDeviceState(device, DeviceState.INVALID_CREDENTIAL);
                } else {
                    setDeviceState(device,DeviceState.ERROR);
                }
            }
            DeviceService.runningTaskMap.remove("CONNECTION-" + device.getDeviceID());
            this.closeHandler();
            return;
        }
        JSONObject ret = new JSONObject();
        sysInfo = tdmpApis.getSysInfo(device.getIpAddress(),REQUEST_TIME_OUT);
        // The first sysInfo must arrive within the timeout and its MAC must not belong to another
        // device row; otherwise the device is marked ERROR and nothing is polled.
        if(null!=sysInfo&&macIsUnique(sysInfo))
        {
            connectState=ConnectState.CONNECTED;
            msg=RL.get("MANAGE_DEVICE_HANDLER.EVENT.START_MANAGE_LOG1")+device.getDeviceID()+RL.get("MANAGE_DEVICE_HANDLER.EVENT.START_MANAGE_LOG2")+device.getDeviceName();
            log.event(msg,device);
            logger.info(msg);
            logger.info(RL.get("MANAGE_DEVICE_HANDLER.INFO.START_TIMER")+device.getDeviceID());
            startTimer();
            // The loop runs while getConnStatus returns 3 and at most 100 commands are waiting.
            // The timers add about 1.2 commands a second (0.5 + 0.5 + 0.1 + 0.1), so if requests
            // run slowly the backlog can pass 100 and end the session.
            while ((3 == tdmpApis.getConnStatus()) && (cmdQueue.size() <= 100) )
            {
                isConnected=true;
                Integer cmd=OP_WAITING;
                try {
                    // A three second poll keeps the loop checking the connection status even when
                    // no command arrives.
                    cmd=cmdQueue.poll(3,TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    logger.error(ExceptionUtil.getException(e));
                    e.printStackTrace();
                }
                if(null==cmd)
                    cmd=OP_WAITING;
                this.runCmd(cmd);
                // A 100 ms pause after each command caps the loop at about ten commands a second.
                ThreadUtil.sleep(100);
            }
            logger.info("device " + device.getDeviceID() + " is going to disconnect.");
            isConnected=false;
            isManaged=false;
            DeviceService.runningTaskMap.remove("CONNECTION-" + device.getDeviceID());
            msg=RL.get("MANAGE_DEVICE_HANDLER.EVENT.STOP_MANAGE_LOG1")+device.getDeviceID()+RL.get("MANAGE_DEVICE_HANDLER.EVENT.STOP_MANAGE_LOG2")+device.getDeviceName();
            log.event(msg,device);
            this.resetDeviceStatusInfo();
            logger.info("device " + device.getDeviceID() + " state switch to unmanaged.");
            // REBOOTING and UPGRADING are kept, so a link that drops because of a reboot or
            // firmware update still shows that operation instead of UNMANAGED.
            DeviceState currentDeviceState = DeviceMonitor.INSTANCE.get(device.getDeviceID()).getDeviceState();
            if(!(currentDeviceState.equals(DeviceState.REBOOTING)) && !(currentDeviceState.equals(DeviceState.UPGRADING))){
                this.setDeviceState(device, DeviceState.UNMANAGED);
            }

            // The cached wireless config and table are dropped, so DeviceService's maps no longer
            // report figures for a device that is no longer polled.
            if (DeviceService.monitorDeviceWirelessConfigMap.get(device.getDeviceID()) != null) {
                DeviceService.monitorDeviceWirelessConfigMap.remove(device.getDeviceID());
            }
            if(DeviceService.monitorDeviceWirelessTblMap.get(device.getDeviceID().toString()) != null){
                DeviceService.monitorDeviceWirelessTblMap.remove(device.getDeviceID().toString());
            }
            // Clears the disconnecting flag that disconnect sets to 1.
            this.setDeviceDisconnecting(device, 0);
            connectState=ConnectState.DISCONNECTED;

            logger.info("device " + device.getDeviceID() + " execute closehandler.");
            this.closeHandler();
        }else{
            logger.error(RL.get("MANAGE_DEVICE_HANDLER.ERROR.START_MANAGE_FAILED") + device.getDeviceID());
            connectState=ConnectState.ERROR;
            this.setDeviceState(device, DeviceState.ERROR);
            DeviceService.runningTaskMap.remove("CONNECTION-" + device.getDeviceID());
            this.closeHandler();
        }
    }

    /**
     * macIsUnique 检查新发现设备的MAC是否已经存在，避免畅游版核心逻辑错误导致重复添加造成的数据库异常
     *
     * @param sysInfo
     * @return  false：不唯一，重复添加   true：唯一
     */
    private boolean macIsUnique(TdmpCmdMessage.MsgDeviceSysInfo sysInfo)
    {
        String mac=sysInfo.getMacString();
        EntityManager em=DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        Device deviceInDb = null;
        DeviceDAO dao = new DeviceDAO(em);
        try {
            deviceInDb = dao.findByMacAddr(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            em.close();
        }
        if(null!=deviceInDb)
        {
            if(!Objects.equals(deviceInDb.getDeviceID(), device.getDeviceID()))
                return false;
        }
        return true;
    }

    /**
     * Marks the device as disconnecting, stops the timer, clears both queues, then asks TDMP to
     * stop managing, waiting up to 10 seconds.
     */
    public void disconnect() {
        logger.info(RL.get("MANAGE_DEVICE_HANDLER.INFO.DISCONNECT_DEVICE")+device.getDeviceID());
        logger.info(RL.get("MANAGE_DEVICE_HANDLER.INFO.STOP_TIMER")+ device.getDeviceID());
        this.setDeviceDisconnecting(device, 1);
        this.stopTimer();
        logger.debug(RL.get("MANAGE_DEVICE_HANDLER.DEBUG.STOP_MANAGER"));
        tdmpApis.stopManage(10*1000);
    }

    /**
     * 清理Handler环境
     */
    public void closeHandler() {
        logger.info(RL.get("MANAGE_DEVICE_HANDLER.INFO.CLOSE_MANAGE_HANDLE")+device.getDeviceID());
        // Every exit of run() ends here, a link that dropped by itself or never came up included.
        cmdTimer.cancel();
        tdmpApis.cleanEnv();
        logger.debug(RL.get("MANAGE_DEVICE_HANDLER.DEBUG.CLOSE_HANDLE_LOG1") + Thread.currentThread().getId() + RL.get("MANAGE_DEVICE_HANDLER.DEBUG.CLOSE_HANDLE_LOG2"));


    }

    /**
     * Schedules three repeating tasks on the single Timer thread, each starting at once:
     * SYSINFO_CMD and STATUSINFO_CMD every 2 seconds and GET_CFG every 10 seconds. Timer.schedule
     * with a period uses fixed delay, so a late run pushes the later ones back.
     */
    public void startTimer() {
        final long GET_SYSINFO_INTERVAL = 2 * 1000;
        final long GET_STATUSINFO_INTERVAL = 2 * 1000;
        final long GET_WIRELESSCFG_INTERVAL = 10 * 1000;
        cmdTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once more than 200 commands are waiting, both queues are emptied before the new
                // code is added, so any pending set, reboot or upgrade request is lost.
                if(cmdQueue.size()>200)
                {
                    cmdQueue.clear();
                    deviceDetailQueue.clear();
                }
                cmdQueue.add(SYSINFO_CMD);
            }
        }, 0, GET_SYSINFO_INTERVAL);

        cmdTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(cmdQueue.size()>200)
                {
                    cmdQueue.clear();
                    deviceDetailQueue.clear();
                }
                cmdQueue.add(STATUSINFO_CMD);
            }
        }, 0, GET_STATUSINFO_INTERVAL);

        cmdTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(cmdQueue.size()>200)
                {
                    cmdQueue.clear();
                    deviceDetailQueue.clear();
                }
                cmdQueue.add(GET_CFG);
            }
        }, 0, GET_WIRELESSCFG_INTERVAL);

    }

    /**
     * Adds GET_TBL polling every 10 seconds, but only when the device's TMP version is 2 or
     * higher. runCmd calls this once, after the first successful SYSINFO_CMD.
     */
    public void postStartTimer(byte version) {
        final long GET_WIRELESSTBL_INTERVAL = 10 * 1000;
        if(version>=2){
            cmdTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(cmdQueue.size()>200)
                    {
                        cmdQueue.clear();
                        deviceDetailQueue.clear();
                    }
                    cmdQueue.add(GET_TBL);
                }
            }, 0, GET_WIRELESSTBL_INTERVAL);
        }
    }

    /**
     * A cancelled java.util.Timer accepts no new tasks, so startTimer and postStartTimer cannot
     * schedule again on this handler after this call.
     */
    public void stopTimer() {
        cmdTimer.cancel();
        cmdQueue.clear();
        deviceDetailQueue.clear();
    }

    /**
     * Carries out one command code on the calling thread, and only one request is outstanding at a
     * time. Each request may block for up to REQUEST_TIME_OUT.
     */
    public void runCmd(int cmd) {

        // When more than 20 commands are waiting, the backlog size is logged for this device.
        if(cmdQueue.size()>20)
            logger.info(RL.get("MANAGE_DEVICE_HANDLER.INFO.RUN_CMD_LOG1") + device.getDeviceID() + RL.get("MANAGE_DEVICE_HANDLER.INFO.RUN_CMD_LOG2") + cmdQueue.size());
        switch (cmd) {
            case SYSINFO_CMD:
                sysInfo = tdmpApis.getSysInfo(device.getIpAddress(), REQUEST_TIME_OUT);
                // A failed sysInfo request leaves isManaged as it was and delays the version check
                // to a later poll.
                if (null != sysInfo) {
                    processDeviceSysInfo(sysInfo);
                    isManaged=true;
                    if(!isAbilityCheck){
                        postStartTimer(sysInfo.getTmpVersion());
                        isAbilityCheck = true;
                    }

                }
                break;
            case STATUSINFO_CMD:
                statusInfo = tdmpApis.getStatusInfo(REQUEST_TIME_OUT);
                if (null != statusInfo) {
                    processDeviceStatusInfo(statusInfo);
                }
                break;
            case REBOOT_CMD:
                // An empty string is passed as the first reboot argument; the outcome goes only to
                // rebootResult and the log.
                if (tdmpApis.rebootDevice("", REQUEST_TIME_OUT)) {
                    rebootResult=OP_OK;
                    String msg=RL.get("MANAGE_DEVICE_HANDLER.INFO.REBOOT_OK_LOG1")+device.getDeviceID()+RL.get("MANAGE_DEVICE_HANDLER.INFO.REBOOT_OK_LOG2")+device.getDeviceName();
                    log.info(msg);
                } else {
                    rebootResult=OP_FAIL;
                    String msg=RL.get("MANAGE_DEVICE_HANDLER.INFO.REBOOT_FAIL_LOG1")+device.getDeviceID()+RL.get("MANAGE_DEVICE_HANDLER.INFO.REBOOT_FAIL_LOG2")+device.getDeviceName();
                    log.info(msg);
                }
                break;
            case UPGRADE_CMD:
                // With no firmware path the command does nothing, and upgradeResult keeps its
                // previous value.
                if (null != firmwareFilePath && firmwareFilePath.length() > 0) {
                    if (tdmpApis.firmwareUpdateDevice(firmwareFilePath, REQUEST_TIME_OUT)) {
                        upgradeResult=OP_OK;
                        String msg=RL.get("MANAGE_DEVICE_HANDLER.INFO.UPGRADE_OK_LOG1")+device.getDeviceID()+RL.get("MANAGE_DEVICE_HANDLER.INFO.UPGRADE_OK_LOG2")+device.getDeviceName();
                        log.info(msg);
                    } else {
                        upgradeResult=OP_FAIL;
                        String msg=RL.get("MANAGE_DEVICE_HANDLER.INFO.UPGRADE_FAIL_LOG1")+device.getDeviceID()+RL.get("MANAGE_DEVICE_HANDLER.INFO.UPGRADE_FAIL_LOG2")+device.getDeviceName();
                        log.info(msg);
                    }
                }
                break;
            case BACKUP_CMD:
                if (null != backupFilePath && backupFilePath.length() > 0) {
                    // isBackuping holds the result of fetching the config file, not whether a
                    // backup is still running.
                    isBackuping = tdmpApis.getConfigFile(backupFilePath, REQUEST_TIME_OUT);
                    String msg=RL.get("MANAGE_DEVICE_HANDLER.INFO.BACKUP_LOG1")+device.getDeviceID()+RL.get("MANAGE_DEVICE_HANDLER.INFO.BACKUP_LOG2")+device.getDeviceName();
                    log.info(msg);
                }
                break;
            case GET_CFG:
                // Read into an object of its own, so a config that setDeviceCfg stored for a queued
                // SET_CFG is not overwritten with the device's current values.
                TdmpCmdMessage.MsgConfig readConfig = new TdmpCmdMessage().new MsgConfig();
                if (tdmpApis.getWirelessConfig(readConfig, REQUEST_TIME_OUT)) {
                    // The cached wireless info is replaced and published only when the read
                    // succeeds, so a failed read keeps the last good values in the shared map.
                    wirelessInfo = new DeviceWirelessInfo(readConfig,device.getDeviceID());
                    DeviceService.monitorDeviceWirelessConfigMap.put(device.getDeviceID(), wirelessInfo);
                }
                break;
            case SET_CFG:
                // The config sent is the msgConfig last stored by setDeviceCfg or setMsgConfig.
                isSetting=tdmpApis.setWirelessConfig(msgConfig, REQUEST_TIME_OUT);

                break;
            case SET_DEVICEINFO_CMD:
                // Takes the handler queued with this command. If a timer task has cleared the
                // queue, nothing is sent and no result is reported.
                DeviceDetailHandler ddh = deviceDetailQueue.poll();
                if (null != ddh) {
                    isSetting=tdmpApis.setDeviceDetail(ddh.getMsgSysInfo(), REQUEST_TIME_OUT);
                    // Only a change the device accepted is saved to the database and copied into
                    // the cached wireless info.
                    if(isSetting)
                    {
                        updateDeviceSysInfo(ddh.getMsgSysInfo());
                        updateDeviceWirelessInfo(ddh.getMsgSysInfo(),device.getDeviceID());
                    }
                    // A fresh sysInfo and config read are queued whether or not the set succeeded,
                    // so the monitor matches what the device really holds.
                    cmdQueue.add(SYSINFO_CMD);
                    cmdQueue.add(GET_CFG);
                    ddh.sendSetDeviceDetailInfoResult(isSetting,device.getDeviceID());
                }
                break;
            case GET_TBL:
                // A new list per request keeps a failed or partial read from reaching the shared
                // map, which gets the list only on success.
                List<DeviceWirelessTbl> list = new LinkedList<DeviceWirelessTbl>();
                if(tdmpApis.getWirelessTable(list, REQUEST_TIME_OUT)){
                    if(DeviceService.monitorDeviceWirelessTblMap.get(device.getDeviceID().toString()) != null){
                        DeviceService.monitorDeviceWirelessTblMap.remove(device.getDeviceID().toString());
                    }
                    DeviceService.monitorDeviceWirelessTblMap.put(device.getDeviceID().toString(), list);
                }
                break;
            default:
                logger.debug(RL.get("MANAGE_DEVICE_HANDLER.DEBUG.HAS_NO_CMD"));
                break;
        }

    }
    /**
     * Saves the new device name as the original name and marks this handler's device MANAGED, then
     * merges it in a transaction of its own. A failure is printed and not rethrown.
     */
    public void updateDeviceSysInfo(TdmpCmdMessage.MsgSystemInfoSet sysInfo)
    {
        device.setOriginalDeviceName(sysInfo.getDeviceName());
        device.setDeviceState(DeviceState.MANAGED);
        EntityManager em=DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        DeviceDAO deviceDAO=new DeviceDAO(em);
        try {
            em.getTransaction().begin();
            deviceDAO.merge(device);
            em.getTransaction().commit();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            em.close();
        }
    }

    /**
     * Edits the cached DeviceWirelessInfo in place with the values just set. Nothing happens until
     * a GET_CFG has stored an entry for this device.
     */
    public void updateDeviceWirelessInfo(TdmpCmdMessage.MsgSystemInfoSet sysInfo,Long deviceID){
        DeviceWirelessInfo deviceWirelessInfo = DeviceService.monitorDeviceWirelessConfigMap.get(deviceID);
        if(deviceWirelessInfo != null) {
            deviceWirelessInfo.setOutputPower(sysInfo.getOutputPower());
            deviceWirelessInfo.setSwitchTdma(sysInfo.getSwitchTdma());
            deviceWirelessInfo.setAutoDistance(sysInfo.getAutoDistance());
            deviceWirelessInfo.setDistance(sysInfo.getDistance());
            deviceWirelessInfo.setApIsolation(sysInfo.getApIsolation());
            deviceWirelessInfo.setMode(sysInfo.getMode());
            deviceWirelessInfo.setChannelWidth(sysInfo.getChannelWidth());
            deviceWirelessInfo.setMxTxRate(sysInfo.getMxTxRate());
            deviceWirelessInfo.setChannel(sysInfo.getChannel());
        }
    }

    /**
     * Copies sysInfo into the shared monitor record, marks it MANAGED, and writes it both to
     * DeviceMonitor and to the database.
     */
    public void processDeviceSysInfo(TdmpCmdMessage.MsgDeviceSysInfo sysInfo) {
        Device deviceInfo = DeviceMonitor.INSTANCE.get(device.getDeviceID());

        TdmpSyncAPIs.sysInfoToDevice(sysInfo,deviceInfo);

        // add device status
        deviceInfo.setDeviceState(DeviceState.MANAGED);

        DeviceMonitor.INSTANCE.write(deviceInfo);

        EntityManager em=DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        DeviceDAO deviceDAO=new DeviceDAO(em);
        try {
            em.getTransaction().begin();
            deviceDAO.merge(deviceInfo);
            em.getTransaction().commit();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            em.close();
        }
    }

    /**
     * Status figures go only to DeviceMonitor and are never merged into the database.
     */
    public void processDeviceStatusInfo(TdmpCmdMessage.MsgDeviceStatusInfo statusInfo) {
        Device deviceInfo = DeviceMonitor.INSTANCE.get(device.getDeviceID());

        TdmpSyncAPIs.statusInfoToDevice(statusInfo, deviceInfo);

        DeviceMonitor.INSTANCE.write(deviceInfo);
    }

    /**
     * Each of these helpers reads the monitor record for the device's ID, changes one field and
     * writes it back; none of them touch the database.
     */
    public void setDeviceState(Device d, DeviceState deviceStatus) {
        Device deviceInfo = DeviceMonitor.INSTANCE.get(d.getDeviceID());
        deviceInfo.setDeviceState(deviceStatus);
        DeviceMonitor.INSTANCE.write(deviceInfo);
    }

    public void setDeviceDisconnecting(Device d, Integer disconnecting) {
        Device deviceInfo = DeviceMonitor.INSTANCE.get(d.getDeviceID());
        deviceInfo.setDisconnecting(disconnecting);
        DeviceMonitor.INSTANCE.write(deviceInfo);
    }

    public void setDeviceOldState(Device device){
        Device deviceInfo = DeviceMonitor.INSTANCE.get(device.getDeviceID());
        DeviceState deviceStatus = deviceInfo.getDeviceState();
        deviceInfo.setOldState(deviceStatus);
        DeviceMonitor.INSTANCE.write(deviceInfo);
    }
    /**
     * The REBOOTING state is set before the command is queued, so it is already visible while the
     * reboot waits in the queue.
     */
    public void startReboot() {
        this.setDeviceState(device, DeviceState.REBOOTING);
        cmdQueue.add(REBOOT_CMD);
    }

    public void startUpgrade(String filePath) {
        this.setDeviceState(device, DeviceState.UPGRADING);
        firmwareFilePath = filePath;
        cmdQueue.add(UPGRADE_CMD);
    }

    public void startBackup(String filePath) {
        backupFilePath = filePath;
        cmdQueue.add(BACKUP_CMD);
    }

    public void getDeviceCfg() {
        cmdQueue.add(GET_CFG);
    }

    /**
     * The given config replaces msgConfig at once, so if this is called twice before SET_CFG runs,
     * both queued commands send the later config.
     */
    public void setDeviceCfg(TdmpCmdMessage.MsgConfig msgCfg) {
        msgConfig = msgCfg;
        cmdQueue.add(SET_CFG);
    }

    /**
     * The handler and its command are queued as a pair, because SET_DEVICEINFO_CMD polls exactly
     * one handler.
     */
    public void startEditDeviceDetail(DeviceDetailHandler handler){
        deviceDetailQueue.offer(handler);
        cmdQueue.add(SET_DEVICEINFO_CMD);
    }

    public LinkedBlockingQueue<Integer> getCmdQueue() {
        return cmdQueue;
    }

    public Timer getCmdTimer() {
        return cmdTimer;
    }

    public Device getManagedDevice() {
        return device;
    }

    public TdmpSyncAPIs getTdmpApis() {
        return tdmpApis;
    }

    /**
     * Returns OP_WAITING (0), OP_OK (1) or OP_FAIL (-1) rather than a flag; isUpgrading does the
     * same for upgrades.
     */
    public int isRebooting() {
        return rebootResult;
    }

    public int isUpgrading() {
        return upgradeResult;
    }

    /**
     * True only if the last BACKUP_CMD fetched the config file successfully.
     */
    public boolean isBackuping() {
        return isBackuping;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isSetting() {
        return isSetting;
    }

    public void setSetting(boolean isSetting) {
        this.isSetting = isSetting;
    }

    public boolean isManaged()
    {
        return isManaged;
    }
    public void setManaged(boolean isManaged)
    {
        this.isManaged=isManaged;
    }

    public TdmpCmdMessage.MsgConfig getMsgConfig() {
        return msgConfig;
    }

    public void setMsgConfig(TdmpCmdMessage.MsgConfig msgConfig) {
        this.msgConfig = msgConfig;
    }

    public DeviceWirelessInfo getWirelessInfo() {
        return wirelessInfo;
    }

    public void setRebooting(int rebootResult) {
        this.rebootResult = rebootResult;
    }

    public void setUpgrading(int upgradeResult) {
        this.upgradeResult = upgradeResult;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setBackuping(boolean isBackuping) {
        this.isBackuping = isBackuping;
    }
    /**
     * Zeroes the live traffic, CPU, memory, client and latency figures, and sets signal and CCQ to
     * -1, so a disconnected device shows no stale readings.
     */
    public void resetDeviceStatusInfo(){
        try
        {
            Device deviceInfo = DeviceMonitor.INSTANCE.get(device.getDeviceID());
            //information device status when disconnect
            deviceInfo.setTxRate(0.0);
            deviceInfo.setRxRate(0.0);
            deviceInfo.setCpuCurrent(0.0);
            deviceInfo.setMemFree(0.0);
            deviceInfo.setClientNum(0);
            deviceInfo.setTxTotal(0.0);
            deviceInfo.setRxTotal(0.0);

            deviceInfo.setSignal(-1);
            deviceInfo.setCcq(-1);
            deviceInfo.setTxLatency(0);
            deviceInfo.setRxLatency(0);

            DeviceMonitor.INSTANCE.write(deviceInfo);
        }catch(Exception e)
        {
            // Any exception, such as one from a missing monitor record, is caught so that run
            // still goes on to set the state and close the handler.
            ExceptionUtil.getException(e);
        }
    }

    public void setSetError(boolean isSetError) {
        this.isSetError = isSetError;
    }
    public void setInitSuccess(boolean isInitSuccess){
        this.isInitSuccess = isInitSuccess;
    }

    /**
     * False if the lookup failed, the device was not found, or its address or SSH settings were
     * incomplete.
     */
    public boolean getInitSuccess(){
        return this.isInitSuccess;
    }
}
