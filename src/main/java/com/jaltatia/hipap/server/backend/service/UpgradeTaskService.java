/*
 * Runs a firmware upgrade task over a set of devices, set up either from a request JSON listing
 * device/firmware ID pairs or from a schedule with a ready device list and pair map. run() drives
 * the flow. upgradeAll() walks pairMap and, for each device, finds its connection handler and
 * firmware record, reads and checks the file, starts the upgrade and polls for about a minute,
 * recording each device's state in deviceUpgradeStateMap. When jso is set, run() then queues a
 * ReconnectHandler per device on UpgradeWorkThread and polls once a second until no device is left
 * outside COMPLETED or ERROR, or the task is FAILED or CANCELLED. finishUpgradeTask() then saves
 * the task with the completed and failed ID lists through a TaskDAO that shares this service's
 * EntityManager, and closes that DAO.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.util.FirmwareCheck;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.backend.workthread.UpgradeWorkThread;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.FirmwareInfoDAO;
import com.jaltatia.hipap.server.db.DAO.TaskDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.FirmwareInfo;
import com.jaltatia.hipap.server.db.model.Schedule;
import com.jaltatia.hipap.server.db.model.Task;
import com.jaltatia.hipap.server.db.model.TaskState;
import com.jaltatia.hipap.server.db.model.TaskType;
import com.jaltatia.hipap.server.db.model.UpgradeState;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on task, taskDAO and jso inherited from AbstractTaskService; each instance creates its
 * own EntityManager, and every DAO it builds is given that same manager.
 */
public class UpgradeTaskService extends AbstractTaskService {

    Logger logger = LoggerFactory.getLogger(UpgradeTaskService.class);

    /**
     * Keyed by device ID: initTask() seeds each requested device as PENDING, upgradeAll() moves it
     * to UPGRADING or ERROR, and sortDevices() reads it to decide whether the task can finish.
     */
    public Map<Long, UpgradeState> deviceUpgradeStateMap = new HashMap<Long, UpgradeState>();

    private User creator;
    private Date createDate;
    private Date finishDate;

    private DeviceDAO deviceDAO;
    private FirmwareInfoDAO firmwareInfoDAO;
    private EntityManager em;

    /**
     * Set true only at the end of initTask() after at least one pair was parsed; the schedule
     * constructor never sets it.
     */
    private boolean initOK = false; // the flag represent the initialization of the task

    private LogService log;

    /**
     * Compared against mdh.isUpgrading(); any other return value keeps the poll loop waiting.
     */
    private static final int OP_OK = 1;
    private static final int OP_FAIL = -1;

    private HashMap<Long, Long> pairMap;		//	deviceID = key, firmwareID = value
    /**
     * Devices to upgrade and later reconnect; when built from a request, each entry carries only
     * its ID.
     */
    private List<Device> deviceList;

    /**
     * 构造方法
     *
     * @param jso  请求参数
     * @param user 操作人
     */
    public UpgradeTaskService(JSONObject jso, User user) throws InvalidInputException {
        // creator must be assigned before initTask() runs, because it reads creator.getUsername().
        super(jso);
        this.creator = user;
        em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        task = new Task();
        taskDAO = new TaskDAO(em);
        log = new LogService();

        this.initTask();
    }

    /**
     * 计划任务升级
     *
     * @param schedule
     * @param deviceList
     * @param pairMap
     */
    public UpgradeTaskService(Schedule schedule, List<Device> deviceList, HashMap<Long, Long> pairMap) {
        // deviceList and pairMap must be assigned before initTask(schedule), which iterates
        // deviceList.
        this.deviceList = deviceList;
        this.pairMap = pairMap;
        em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        task = new Task();
        taskDAO = new TaskDAO(em);
        log = new LogService();

        this.initTask(schedule);
    }

    /**
     * initiate the task content and check the validation of the inputs
     *
     * @throws InvalidInputException
     */
    public void initTask() throws InvalidInputException {
        Date date = new Date();
        createDate = new Date(date.getTime());
        task.setCreateDate(createDate);
        task.setCreator(creator.getUsername());
        // The 24-hour pattern with English locale gives a name of the form UPGRADE [yyyy-MM-dd
        // HH:mm:ss], filled with the creation time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        task.setTaskName("UPGRADE [" + sdf.format(createDate) + "]");
        task.setUuid(UUID.randomUUID().toString());
        task.setTaskType(TaskType.UPGRADE);

        //formulate the task param
        pairMap = new HashMap<Long, Long>();
        try {
            // A missing DATA object or upgradePairList, or an element that is not an object,
            // throws inside this try and ends as InvalidInputException.
            JSONArray js_pairList = jso.getJSONObject("DATA").getJSONArray("upgradePairList");
            deviceList = new ArrayList<Device>();

            // An empty pair list returns early, before the DAOs are created and without setting
            // initOK, so isInitOK() stays false.
            if (js_pairList == null || js_pairList.isEmpty() || !js_pairList.isArray()) {
                return;
            }
            int i;
            for (i = 0; i < js_pairList.size(); i++) {
                JSONObject js_pair = js_pairList.getJSONObject(i);
                // getLong throws if either key is absent or not numeric, which also ends as
                // InvalidInputException.
                Long deviceID = js_pair.getLong("deviceID");
                Long firmwareID = js_pair.getLong("firmwareID");
                // A repeated deviceID overwrites the earlier firmwareID and state, but still adds
                // a second Device to deviceList, so run() queues two reconnect handlers for it.
                pairMap.put(deviceID, firmwareID);
                //	Initialize upgrade state map
                deviceUpgradeStateMap.put(deviceID, UpgradeState.PENDING);
                Device d = new Device();
                d.setDeviceID(deviceID);

                deviceList.add(d);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidInputException();
        }

        // Created only after parsing succeeds; upgradeAll() needs both.
        deviceDAO = new DeviceDAO(em);
        firmwareInfoDAO = new FirmwareInfoDAO(em);

        setInitOK(true);
    }

    /**
     * Unlike initTask(), this puts no PENDING entries into deviceUpgradeStateMap, sets no initOK
     * flag and throws no InvalidInputException.
     */
    public void initTask(Schedule schedule) {
        Date date = new Date();
        createDate = new Date(date.getTime());
        String creatorName = schedule.getCreator();
        task.setCreateDate(createDate);
        task.setCreator(creatorName);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        task.setTaskName(RL.get("METHODCOMMON.SCHEDULED") + " - " + RL.get("METHODCOMMON.UPGRADE") + " [" +
                sdf.format(createDate) + "]");
        // The task reuses the schedule's UUID instead of a random one; pollTaskStatus() later
        // removes the runningTaskMap entry under this same UUID.
        task.setUuid(schedule.getUuid());
        task.setTaskType(TaskType.UPGRADE);
        task.setProcessing(-2);

        List<Long> deviceIDList = new ArrayList<Long>();
        // deviceList must be non-null here, or this loop throws.
        for (Device d : deviceList) {
            deviceIDList.add(d.getDeviceID());
        }
        task.setDeviceList(deviceIDList);
		
		/*
		 * The attribute: taskJsonString would be initiated in the finishScheduledUpgradeTask function.
		 */

        deviceDAO = new DeviceDAO(em);
        firmwareInfoDAO = new FirmwareInfoDAO(em);
        taskDAO = new TaskDAO(em);
    }

    /**
     * Inner implementation of upgrade all
     */
    public void upgradeAll() {
        // Any Exception escaping the per-device handling ends the whole loop; it is printed, and
        // run() still goes on to the reconnect phase.
        try {
            String msg = RL.get("UPGRADE_HANDLER.EVENT.UPGRADE_TASK_START_LOG1") + task.getTaskName() +
                    RL.get("UPGRADE_HANDLER.EVENT.UPGRADE_TASK_START_LOG2") + task.getTaskType();
            log.event(msg);

            // initiation
            List<Long> deviceIDList = new ArrayList<Long>();
            for (Device d : deviceList) {
                deviceIDList.add(d.getDeviceID());
            }
            task.setDeviceList(deviceIDList);

            task.setTaskState(TaskState.RUNNING);

            ThreadUtil.sleep(1000L); // for suspending

            // get the device list and file path and upgrade one by one
            Set<Long> key = pairMap.keySet();
            Iterator<Long> it = key.iterator();
            while (it.hasNext()) {
                Long deviceID = it.next();

                // The entity is used below only for its ID in log messages.
                Device d = deviceDAO.find(Device.class, deviceID);

                // look up the connection handler of the device
                ManageDeviceHandler mdh = (ManageDeviceHandler) DeviceService.runningTaskMap
                        .get("CONNECTION-" + deviceID);

                // A device without a handler under CONNECTION-<id> in DeviceService.runningTaskMap
                // is marked ERROR and skipped, so it counts as failed when the task finishes.
                if (null == mdh) {
                    // this device has no mdh connected
                    logger.error("mdh is null,device id is " + deviceID);
                    deviceUpgradeStateMap.put(deviceID, UpgradeState.ERROR);
                    continue;
                }

                // check firmware info table
                Long firmwareInfoID = pairMap.get(deviceID);
                // An unknown firmware ID marks only this device ERROR; the loop moves on to the
                // next one.
                FirmwareInfo firmwareInfo = firmwareInfoDAO.find(FirmwareInfo.class, firmwareInfoID);
                if (null == firmwareInfo) {
                    logger.error("firmware info error, firmware id is " + firmwareInfoID);
                    deviceUpgradeStateMap.put(deviceID, UpgradeState.ERROR);
                    continue;
                }
                String filePath = firmwareInfo.getFirmwareFilePath();

                //get file from the address
                byte[] fileData;
                try {
                    // getFile returns null when reading fails; taking its length then throws and
                    // the catch below marks the device ERROR, as does a failed firmware check.
                    fileData = getFile(filePath);
                    logger.debug("firmware file size = " + fileData.length);
                    verifyFirmwareFile(filePath);

                } catch (Exception e) {
                    e.printStackTrace();
                    deviceUpgradeStateMap.put(deviceID, UpgradeState.ERROR);
                    continue;
                }

                //empty the last msg
                if (mdh.getCmdQueue().size() > 200) {
                    // A queue of 200 or fewer commands is left untouched.
                    mdh.getCmdQueue().clear();
                }
                //send the file to the device
                mdh.startUpgrade(filePath);

                // poll the upgrade result
                int count = 0;
                // Polls every 200 ms; count is checked before each pass and times out when it
                // reaches 301, that is after 301 sleeps, roughly 60 seconds plus the time spent in
                // isUpgrading().
                for (;;) {
                    if (count > 300) {
                        logger.error("timeout, device " + d.getDeviceID() + " still not upgrading!");
                        deviceUpgradeStateMap.put(deviceID, UpgradeState.ERROR);
                        break;
                    }

                    // isUpgrading() can be called twice in one pass; a value other than OP_OK or
                    // OP_FAIL falls through to another wait.
                    if (OP_OK == mdh.isUpgrading()) {
                        // if the transfer and upgrade command is loaded
                        // do upgrade later
                        logger.info("device " + d.getDeviceID() + " upgrade notify done.");
                        deviceUpgradeStateMap.put(deviceID, UpgradeState.UPGRADING);

                        // After success the handler is disconnected and its CONNECTION- entry
                        // removed, so a later lookup under that key finds no handler; the device
                        // stays UPGRADING here until something else changes its state.
                        mdh.disconnect(); // disconnect from device
                        DeviceService.runningTaskMap.remove("CONNECTION-"
                                + d.getDeviceID()); // remove self from
                        // map
                        break;
                    } else if (OP_FAIL == mdh.isUpgrading()) {
                        // On reported failure the handler stays connected and its map entry is
                        // kept.
                        logger.error(" device " + d.getDeviceID() + " upgrade process failed!");
                        deviceUpgradeStateMap.put(deviceID, UpgradeState.ERROR);
                        break;
                    }

                    count++;
                    ThreadUtil.sleep(200L);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void run() {
        // upgradeAll() catches its own exceptions, so any Exception reaching the catch below comes
        // from the reconnect and polling phase.
        try {
            upgradeAll();

            // formulate the post-upgrade jso for reconnection handler
            if (jso != null) {
                // Each ReconnectHandler receives this same jso object together with this service.
                jso.put("requestType", "upgrade");

                // One handler per deviceList entry, including devices that ended in ERROR during
                // upgradeAll().
                for (int i = 0; i < deviceList.size(); i++) {
                    ReconnectHandler reconnectHandler = new ReconnectHandler(deviceList.get(i).getDeviceID(), this,
                            jso);
                    UpgradeWorkThread.getInstance().execute(reconnectHandler);
                }

                // polling the upgrade states again and again until the state is
                // no longer RUNNING
                while (pollTaskStatus().equals(TaskState.RUNNING)) {
                    // The loop ends only when pollTaskStatus() returns something other than
                    // RUNNING: every device COMPLETED or ERROR, or the task already set FAILED or
                    // CANCELLED.
                    Thread.sleep(1000L);
                }
            }

        } catch (Exception e) {
            // FAILED is set only on the in-memory task here; nothing is saved on this path.
            e.printStackTrace();
            task.setTaskState(TaskState.FAILED);
        }

    }

    /**
     * @return enum type of the TaskState: RUNNING, COMPLETED, FAILED or CANCELLED
     */
    private TaskState pollTaskStatus() {

        // Fresh lists on every call, since sortDevices() only appends.
        List<Long> completedDeviceList = new ArrayList<>();
        List<Long> failedDeviceList = new ArrayList<>();
        List<Long> pendingDeviceList = new ArrayList<>();

        TaskState taskState = getTask().getTaskState();
        sortDevices(completedDeviceList, failedDeviceList, pendingDeviceList);

        // FAILED or CANCELLED is returned unchanged and skips finishing, so no completed or failed
        // lists are saved.
        if (!(taskState == TaskState.FAILED || taskState == TaskState.CANCELLED)) {
            //if pendingList is empty, those upgrading and error would be in another two lists
            if (pendingDeviceList.isEmpty()) {
                // With three devices, two COMPLETED and one ERROR, this saves [a,b] and [c] and
                // removes the UUID entry from runningTaskMap; an empty state map finishes on the
                // first poll with two empty lists.
                finishUpgradeTask(JSONArray.fromObject(completedDeviceList), JSONArray.fromObject(failedDeviceList));
                taskState = TaskState.COMPLETED;
                DeviceService.runningTaskMap.remove(getTask().getUuid());
            } else {
                taskState = TaskState.RUNNING;
            }
        }

        return taskState;
    }

    /** Adds each device of the task to the list of its upgrade state. */
    public void sortDevices(List<Long> completedDeviceList, List<Long> failedDeviceList, List<Long> pendingDeviceList) {
        //check the upgrade state for each device
        for (Iterator<Map.Entry<Long, UpgradeState>> it = deviceUpgradeStateMap.entrySet().iterator(); it.hasNext(); ) {
            // UPGRADING and PENDING both go to the pending list, so a device whose upgrade command
            // was accepted still keeps the task RUNNING.
            Map.Entry<Long, UpgradeState> pair = it.next();
            if (pair.getValue() == UpgradeState.COMPLETED) {
                completedDeviceList.add(pair.getKey());
            } else if (pair.getValue() == UpgradeState.ERROR) {
                failedDeviceList.add(pair.getKey());
            } else {
                pendingDeviceList.add(pair.getKey());
            }
        }
    }

    /**
     * Returns true or throws LogicException carrying a message key; upgradeAll() depends on the
     * exception, not on the return value.
     */
    private boolean verifyFirmwareFile(String filePath) throws LogicException {
        FirmwareCheck firmwareCheck = new FirmwareCheck(filePath);
        if (!firmwareCheck.DecodeAndCheck()) {
            throw new LogicException("UPGRADE_HANDLER.INVALID_FIRMWARE");
        }
        return true;
    }

    private byte[] getFile(String filePath) {
        // Reads in 5 KiB chunks into a growing buffer; a 12,000-byte file might arrive as 5120,
        // 5120 and 1760 bytes before read returns -1.
        int READ_LEN = 5 * 1024;
        try {
            FileInputStream in = new FileInputStream(filePath);

            ByteArrayOutputStream out = new ByteArrayOutputStream(READ_LEN);
            byte[] temp = new byte[READ_LEN];
            int size = 0;
            while ((size = in.read(temp)) != -1) {
                out.write(temp, 0, size);
            }
            in.close();
            byte[] data = out.toByteArray();
            logger.debug("bytes size got is:" + data.length);
            return data;
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged, and the method returns null instead
            // of throwing.
            logger.error(ExceptionUtil.getException(e));
        }
        return null;
    }

    /**
     * do the operation right after finishing the upgrading task
     *
     * @param cList completed device list
     * @param fList failed device list
     * @return
     */
    @SuppressWarnings({"unchecked", "null"})
    public boolean finishUpgradeTask(JSONArray cList, JSONArray fList) {
        // save task to database
        JSONObject taskJsonString = new JSONObject();
        // isArray() holds for arrays built by JSONArray.fromObject, so both keys are written with
        // the device IDs.
        if (cList.isArray()) {
            taskJsonString.put("completedDeviceList", cList);
        }

        if (fList.isArray()) {
            taskJsonString.put("failedDeviceList", fList);
        }

        // Finish time and COMPLETED state are set on the task even if the save below fails.
        Date date = new Date();
        finishDate = new Date(date.getTime());
        task.setFinishDate(finishDate);
        task.setTaskState(TaskState.COMPLETED);
        task.setTaskJsonString(taskJsonString.toString());

        try {
            // Clearing detaches whatever the DAOs loaded during upgradeAll() before the task is
            // added in its own transaction.
            em.clear();
            em.getTransaction().begin();
            taskDAO.add(task);
            em.getTransaction().commit();

            String msg = RL.get("UPGRADE_HANDLER.EVENT.UPGRADE_TASK_COMPLETE_LOG1") + task.getTaskName() +
                    RL.get("UPGRADE_HANDLER.EVENT.UPGRADE_TASK_COMPLETE_LOG2") + task.getTaskType();
            log.event(msg);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            // Runs whether or not the commit succeeded, so the TaskDAO is closed after the first
            // finish call.
            close();
        }

        return true;
    }

    /**
     * add scheduled task
     *
     * @param cList
     * @param fList
     * @return
     */
    public boolean finishScheduledUpgradeTask(List<Device> cList, List<Device> fList) {
        // save list for task state
        JSONObject taskJsonString = new JSONObject();
        // Unlike finishUpgradeTask(), this stores the Device lists themselves, leaving json-lib to
        // convert each Device; nothing in this class calls it.
        taskJsonString.put("completedDeviceList", cList);
        taskJsonString.put("failedDeviceList", fList);

        Date date = new Date();
        finishDate = new Date(date.getTime());
        task.setFinishDate(finishDate);
        task.setTaskState(TaskState.COMPLETED);
        task.setTaskJsonString(taskJsonString.toString());
        try {
            em.clear();
            em.getTransaction().begin();
            taskDAO.add(task);
            em.getTransaction().commit();

            String msg = RL.get("UPGRADE_HANDLER.EVENT.UPGRADE_TASK_COMPLETE_LOG1") + task.getTaskName()
                    + RL.get("UPGRADE_HANDLER.EVENT.UPGRADE_TASK_COMPLETE_LOG2") + task.getTaskType();
            log.event(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached even after a failed save, because the catch above swallows the exception.
        close();

        return true;
    }

    /**
     * Only the TaskDAO is closed here; deviceDAO and firmwareInfoDAO are left as they are.
     */
    public void close() {
        taskDAO.close();

    }

    /**
     * @param initOK the initOK flag to set
     */
    public void setInitOK(boolean initOK) {
        this.initOK = initOK;
    }

    /**
     * @return the initOK flag
     */
    public boolean isInitOK() {
        return initOK;
    }

}
