/*
 * Runs a network device discovery as a tracked task. A broadcast phase takes device replies from a
 * queue. A unicast phase then probes each known database device that did not answer, and every
 * reply is put into a map keyed by MAC address. After each reply, compareTwoList reconciles that
 * map with the device table, writing updated or new rows and rebuilding the new, existing and
 * failed lists that go into the task JSON and the result map for polling. startDiscovery calls
 * init before handing the instance to the worker pool, and pollDiscovery and cancelTask reach a
 * running instance through DeviceService.runningTaskMap by task uuid.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.feature.BroadcastThread;
import com.jaltatia.hipap.server.backend.feature.UnicastThread;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.backend.workthread.DiscoveryWorkThread;
import com.jaltatia.hipap.server.backend.workthread.UnicastWorkThread;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.TaskDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.Schedule;
import com.jaltatia.hipap.server.db.model.Task;
import com.jaltatia.hipap.server.db.model.TaskState;
import com.jaltatia.hipap.server.db.model.TaskType;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the request handler and as the Runnable; startDiscovery submits this same
 * instance to DiscoveryWorkThread, so handler and worker share every field below.
 */
public class DiscoveryService extends AbstractTaskService implements Runnable {
    /**
     * startDiscovery turns INIT_RUNNING and INIT_ERROR into a LogicException with different keys;
     * only INIT_OK starts a run.
     */
    public enum InitState {
        INIT_OK, INIT_RUNNING, INIT_ERROR
    }

    Logger logger = LoggerFactory.getLogger(DiscoveryService.class);

    // basic
    private User creator;
    private Date createDate, finishDate;
    private Calendar sCalendar, fCalendar;
    /**
     * Set to BROADCAST_WAIT_TIME, passed to BroadcastThread and multiplied by 60 in the progress
     * formula, so 0.5 adds 30 seconds to the expected duration.
     */
    private double interval;

    private final double BROADCAST_WAIT_TIME = 0.5;
    /**
     * Milliseconds each unicast probe is given; also the unit in which unicast_time is expressed.
     */
    private final int UNICAST_WAIT_TIME = 5000;
    /**
     * Expected unicast phase length in milliseconds. run first sets it from all known devices (4
     * devices → 20000), then unicast replaces it with a batch-based estimate.
     */
    private double unicast_time = 0;

    /**
     * Shared by every DAO in this class and closed in the finally block of run.
     */
    private EntityManager em;

    private DeviceDAO deviceDAO;
    private TaskDAO taskDAO;

    // lists
    private HashMap<String, Device> discovered_deviceMap;
    /**
     * Snapshot of the database devices at init, keyed by MAC; compareTwoList uses it to tell known
     * devices from new ones and drops entries whose row has vanished.
     */
    private HashMap<String, Device> tempMap;

    /**
     * Never null after init: a failed or empty load becomes an empty list. It defines both the
     * failed devices and the unicast targets.
     */
    private List<Device> db_deviceList;
    /**
     * These three lists are replaced, not mutated, by each compareTwoList call. After init() they
     * stay null until the first call, while init(Schedule) starts new and failed as empty lists.
     */
    private List<Device> newDeviceList;
    private List<Device> existedDeviceList;
    private List<Device> failedDeviceList;

    private BroadcastThread broadcastThread;

    /**
     * Kept so setUnicastThreadCancel can stop probes that are still waiting.
     */
    private List<UnicastThread> unicastThreadList;

    /**
     * Volatile because cancelTask writes it on a request thread while the loops in run, broadcast
     * and unicast read it on the worker thread.
     */
    private volatile boolean isCancel = false;
    private LogService log;

    /**
     * Filled by BroadcastThread and drained by broadcast; unicast replies use a separate local
     * queue.
     */
    private LinkedBlockingQueue<Device> recv_deviceQueue;

    public DiscoveryService(JSONObject jso) {
        super(jso);
        // This instance owns the EntityManager; run closes it when it finishes.
        em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
    }

    /**
     * The given EntityManager is closed at the end of run like one created here.
     */
    public DiscoveryService(JSONObject jso, EntityManager em) {
        super(jso);
        this.em = em;
    }

    public DiscoveryService(Schedule schedule) {
        em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        // Builds the scheduled task at once, so the instance is ready to run without
        // startDiscovery.
        init(schedule);
    }

    public InitState init() {
        log = new LogService();

        Date date = new Date();
        createDate = new Date(date.getTime());
        sCalendar = Calendar.getInstance();
        sCalendar.setTime(createDate);

        // Only the task already held by this instance is checked; a RUNNING task is kept and no
        // new one is built.
        if (task != null && task.getTaskState() == TaskState.RUNNING) {
            return InitState.INIT_RUNNING;
        }

        task = new Task();
        task.setCreateDate(createDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        task.setTaskName("DISCOVERY [" + sdf.format(createDate) + "]");
        task.setTaskType(TaskType.DISCOVERY);
        task.setTaskState(TaskState.PENDING);
        // A fresh random uuid per call; startDiscovery registers the instance under it.
        task.setUuid(UUID.randomUUID().toString());

        interval = BROADCAST_WAIT_TIME;
        task.setInterval(interval);

        // An empty placeholder so taskToJSON can parse the task JSON before the first reply
        // arrives.
        initTaskJsonString();

        discovered_deviceMap = new HashMap<>();
        recv_deviceQueue = new LinkedBlockingQueue<>();

        deviceDAO = new DeviceDAO(em);
        try {
            // On failure no map or thread list is built and startDiscovery reports an
            // initialization error.
            db_deviceList = deviceDAO.getDeviceList();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("device DAO failed");
            return InitState.INIT_ERROR;
        }

        if (null == db_deviceList || db_deviceList.size() <= 0) {
            db_deviceList = new ArrayList<>();
        }
        tempMap = new HashMap<>();
        // If two rows share a MAC, the later one in the list wins the map entry.
        for (Device d : db_deviceList) {
            tempMap.put(d.getMacAddress(), d);
        }

        unicastThreadList = new ArrayList<>();

        return InitState.INIT_OK;
    }

    private void initTaskJsonString() {
        JSONObject js_taskJson = new JSONObject();
        js_taskJson.put("newDevicesList", new ArrayList<Device>());
        js_taskJson.put("existedDevicesList", new ArrayList<Device>());
        js_taskJson.put("failDevicesList", new ArrayList<Device>());
        task.setTaskJsonString(js_taskJson.toString());
    }

    /**
     * Same setup as init(), but the name comes from two RL keys, the creator is copied from the
     * schedule, a database failure is only logged, and there is no running-task check.
     */
    public void init(Schedule schedule) {
        log = new LogService();

        Date date = new Date();
        createDate = new Date(date.getTime());
        sCalendar = Calendar.getInstance();
        sCalendar.setTime(createDate);

        String creatorName = schedule.getCreator();

        task = new Task();
        task.setCreateDate(createDate);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        task.setTaskName(RL.get("METHODCOMMON.SCHEDULED") + " - " + RL.get("METHODCOMMON.DISCOVERY") + " ["
                + sdf.format(createDate) + "]");
        task.setCreator(creatorName);
        task.setTaskType(TaskType.DISCOVERY);
        task.setTaskState(TaskState.PENDING);
        task.setUuid(UUID.randomUUID().toString());
        // Overrides the random uuid set just above, so the task carries the schedule's uuid.
        task.setUuid(schedule.getUuid());

        interval = BROADCAST_WAIT_TIME;
        task.setInterval(interval);

        discovered_deviceMap = new HashMap<>();

        recv_deviceQueue = new LinkedBlockingQueue<>();

        deviceDAO = new DeviceDAO(em);
        try {
            db_deviceList = deviceDAO.getDeviceList();
        } catch (Exception e) {
            // The run goes on after this; db_deviceList stays null here and becomes an empty list
            // below, leaving nothing to probe.
            logger.error(ExceptionUtil.getException(e));
            logger.error("device DAO failed");
        }

        if (null == db_deviceList || db_deviceList.size() <= 0) {
            db_deviceList = new ArrayList<>();
        }
        tempMap = new HashMap<>();
        for (Device d : db_deviceList) {
            tempMap.put(d.getMacAddress(), d);
        }
        // existedDeviceList is not created here; it first appears in compareTwoList.
        newDeviceList = new ArrayList<>();
        failedDeviceList = new ArrayList<>();

        unicastThreadList = new ArrayList<>();
    }

    @Override
    public void run() {

        String msg = RL.get("DISCOVERY_HANDLER.TASK_START") + task.getTaskName();
        log.event(msg);

        Date sdate = new Date();
        // Restarts the clock at the moment the worker starts, so progress measures run time rather
        // than time spent queued after init.
        createDate = new Date(sdate.getTime());
        sCalendar.setTime(createDate);
        task.setTaskState(TaskState.RUNNING);
        // Matches the 5 percent floor that findOne and updateProcess apply.
        task.setProcessing(5);
        setResult("task started");

        // Used for progress during broadcast, before it is known how many devices answer: 4 known
        // devices × 5000 ms = 20000 ms.
        this.unicast_time = this.UNICAST_WAIT_TIME * 1.0 * db_deviceList.size();
        logger.info("broadcast started!");
        if (!isCancel) {
            broadcast();
        }
        logger.info("unicast started!");
        // Checked again so a cancel during broadcast also skips the whole unicast phase.
        if (!isCancel) {
            unicast();
        }
        logger.info("unicast finish");

        Date date = new Date();
        finishDate = new Date(date.getTime());
        task.setFinishDate(finishDate);

        if (isCancel) {

            // A cancelled task keeps whatever progress it last reached; only completion forces
            // 100.
            task.setTaskState(TaskState.CANCELLED);

            msg = RL.get("DISCOVERY_HANDLER.TASK_CANCEL") + task.getTaskName();
            log.error(msg);
            setResult("DISCOVER_TASK_CANCELLED");
        } else {
            task.setTaskState(TaskState.COMPLETED);
            task.setProcessing(100);

            msg = RL.get("DISCOVERY_HANDLER.TASK_OK") + task.getTaskName();
            log.event(msg);
            setResult("DISCOVER_TASK_COMPLETED");
        }

        JSONObject js_taskJson = new JSONObject();
        // The final lists are whatever the last compareTwoList built, so replies drained after a
        // cancel are not included.
        js_taskJson.put("newDevicesList", newDeviceList);
        js_taskJson.put("existedDevicesList", existedDeviceList);
        js_taskJson.put("failDevicesList", failedDeviceList);
        task.setTaskJsonString(js_taskJson.toString());

        date = new Date();
        // Set again after the JSON is built, so the stored finish time covers this bookkeeping
        // too.
        finishDate = new Date(date.getTime());
        task.setFinishDate(finishDate);

        TaskDAO taskDAO = new TaskDAO(em);

        try {
            // Detaches the device entities loaded and merged during discovery before the task
            // transaction begins.
            em.clear();
            em.getTransaction().begin();
            // A task that already has a non-negative ID is merged; a new one is inserted.
            if (null != task.getTaskID() && task.getTaskID() >= 0) {
                taskDAO.merge(task);
            } else {
                taskDAO.add(task);
            }
            em.getTransaction().commit();
        } catch (Exception e) {
            // On failure the task is only printed, not stored, and the EntityManager is still
            // closed below.
            e.printStackTrace();
        } finally {
            // After this the instance can do no further database work, so it is meant for one run.
            em.close();
        }
        logger.info("discovery finish");
    }

    /**
     * Probes the known devices the broadcast missed and reads their replies for a time budget
     * based on how many probes run per pool batch.
     */
    public void unicast() {

        LinkedBlockingQueue<Device> rQueue = new LinkedBlockingQueue<>();

        // probe every known device the broadcast did not find
        int failedCnt = 0;
        for (Device d : db_deviceList) {
            if (!discovered_deviceMap.containsKey(d.getMacAddress())) {
                // Every probe writes into the same local queue and is bounded by
                // UNICAST_WAIT_TIME.
                UnicastThread uThread = new UnicastThread(d.getIpAddress(), rQueue, UNICAST_WAIT_TIME);
                UnicastWorkThread.getInstance().execute(uThread);
                unicastThreadList.add(uThread);
                failedCnt++;
            }
        }

        // Probes run in batches of the pool size. For example, 5 probes with a pool of 2 give
        // ceil(2.5) = 3 batches × 5000 = 15000 ms. No probes give 0 and the reader loop is
        // skipped.
        unicast_time = Math.ceil(failedCnt * 1.0 / UnicastWorkThread.getPoolsize()) * 1.0 * UNICAST_WAIT_TIME;

        setResult("unicast started");
        // reader
        int count = 0;
        // Each poll waits up to 500 ms, so the bound is seconds divided by 0.5: 15000 ms allows 30
        // polls, or about 15 seconds. A cancel ends it early.
        while (count < ((unicast_time / 1000) / 0.5) && !isCancel) {

            Device d;
            try {
                d = rQueue.poll(500, TimeUnit.MILLISECONDS);
                if (d != null) {
                    // Each reply goes through findOne, which also writes the device to the
                    // database.
                    findOne(d);
                } else {
                    // When idle, progress refreshes only if the empty poll lands on a multiple of
                    // 10, which is about every 5 seconds.
                    if (count % 10 == 0) {
                        updateProcess();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is swallowed and still uses up one poll of the budget.
                e.printStackTrace();
            }
            count++;
        }

        // drain the remaining replies
        while (!rQueue.isEmpty() && !isCancel) {
            // Replies that arrived after the budget ran out are still handled unless cancelled;
            // probes still running after this are not waited for.
            Device d = rQueue.poll();
            if (d != null) {
                findOne(d);
            }
        }

    }

    /**
     * Runs the broadcast thread and feeds its replies through findOne until the thread reports
     * that it has stopped.
     */
    public void broadcast() {
        broadcastThread = new BroadcastThread(recv_deviceQueue, interval);
        broadcastThread.start();

        int count = 0;
        // Waits up to about 101 × 100 ms ≈ 10 seconds for the thread to report a start, then goes
        // on either way.
        while (!broadcastThread.isStart()) {
            ThreadUtil.sleep(100); // Busy Waiting
            count++;
            if (count > 100) {
                break;
            }
        }
        while (!broadcastThread.isStop() && !isCancel) {
            // Blocking Queue
            Device d = null;
            try {
                // Waits up to 5 seconds, so a cancel or a stop can take that long to be noticed.
                d = recv_deviceQueue.poll(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.error(ExceptionUtil.getException(e));
            }
            // Also called with null on a timeout, which refreshes progress and rebuilds the lists
            // without adding a device.
            findOne(d);
            ThreadUtil.sleep(200);
        }
        boolean remainFlag = false;
        while (!recv_deviceQueue.isEmpty() && !isCancel) {
            Device d = null;
            d = recv_deviceQueue.poll();
            if (null != d) {
                // Leftover replies go straight into the map; a single compareTwoList below writes
                // them all.
                discovered_deviceMap.put(d.getMacAddress(), d);
                remainFlag = true;
            }
        }

        // Only runs when something was drained; otherwise the lists from the last findOne stand.
        if (remainFlag) {
            compareTwoList();
            updateProcess();
        }
    }

    /**
     * Records one reply, then refreshes progress, the three lists, the task JSON and the result
     * map.
     */
    public void findOne(Device device) {

        fCalendar = Calendar.getInstance();
        fCalendar.setTime(new Date());

        int timeInterval = calInterval(sCalendar, fCalendar);
        double processing = 0;
        if (timeInterval >= 0) {
            // Elapsed seconds over expected seconds (interval × 60 plus unicast seconds). For
            // example, 18 s of 30 + 15 expected gives 100 / 45 × 18 = 40.
            processing = (100.0
                    / (interval * 60 + unicast_time / 1000) * timeInterval);
        }

        // A negative elapsed time leaves 0, which this raises to 5; an overrun is capped at 100.
        if (processing < 5.0) {
            processing = 5.0;
        }
        if (processing > 100) {
            processing = 100;
        }

        task.setProcessing((int) processing);

        if (null != device) {
            discovered_deviceMap.put(device.getMacAddress(), device);
        }
        // Writes to the database for every discovered device on each call, not only for the new
        // reply.
        compareTwoList();

        JSONObject js_taskJsonString = new JSONObject();
        js_taskJsonString.put("newDevicesList", newDeviceList);
        js_taskJsonString.put("existedDevicesList", existedDeviceList);
        js_taskJsonString.put("failDevicesList", failedDeviceList);
        task.setTaskJsonString(js_taskJsonString.toString());

        setResult("find new one");
    }

    /**
     * Same progress and JSON update as findOne but without compareTwoList, so the lists stay as
     * last computed.
     */
    public void updateProcess() {
        fCalendar = Calendar.getInstance();
        fCalendar.setTime(new Date());

        int timeInterval = calInterval(sCalendar, fCalendar);
        double processing = 0;
        if (timeInterval >= 0) {
            processing = (100.0
                    / (interval * 60 + unicast_time / 1000) * timeInterval);
        }

        if (processing < 5.0) {
            processing = 5.0;
        }
        if (processing > 100) {
            processing = 100;
        }

        task.setProcessing((int) processing);

        JSONObject js_taskJsonString = new JSONObject();
        js_taskJsonString.put("newDevicesList", newDeviceList);
        js_taskJsonString.put("existedDevicesList", existedDeviceList);
        js_taskJsonString.put("failDevicesList", failedDeviceList);
        task.setTaskJsonString(js_taskJsonString.toString());

        setResult("update process");
    }

    /**
     * Rebuilds all three lists from db_deviceList and the discovered map. Each known or new device
     * is written in its own transaction, and a failure on one is rolled back without stopping the
     * rest.
     */
    public void compareTwoList() {
        newDeviceList = new ArrayList<>();
        failedDeviceList = new ArrayList<>();
        existedDeviceList = new ArrayList<>();
        // failedList

        for (Device d : db_deviceList) {
            // While the broadcast is still going, every known device that has not answered yet
            // counts as failed.
            if (!discovered_deviceMap.containsKey(d.getMacAddress())) {
                failedDeviceList.add(d);
            }
        }

        deviceDAO = new DeviceDAO(em);

        Set<String> keys = discovered_deviceMap.keySet();
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {

            String key = it.next();
            // Known from the init snapshot: the snapshot's ID, cpuMax and memTotal are copied onto
            // the reply before the current row is read.
            if (tempMap.containsKey(key)) {
                Device existedDevice = discovered_deviceMap.get(key);
                existedDevice.setDeviceID(tempMap.get(key).getDeviceID());
                existedDevice.setDeviceName(existedDevice.getDeviceName());
                existedDevice.setCpuMax(tempMap.get(key).getCpuMax());
                existedDevice.setMemTotal(tempMap.get(key).getMemTotal());

                // DAO for get device
                try {
                    // If the row has been deleted since init, the MAC is dropped from tempMap and
                    // skipped now; the next call sends it through the lookup-by-MAC branch.
                    Device tmpDevice = deviceDAO.find(Device.class, existedDevice.getDeviceID());
                    if (tmpDevice == null) {
                        tempMap.remove(key);
                        continue;
                    }
                    // State, SSH settings and description come from the stored row, so the
                    // existing list shows stored values for them.
                    existedDevice.setDeviceState(tmpDevice.getDeviceState());
                    existedDevice.setSshUsername(tmpDevice.getSshUsername());
                    existedDevice.setSshPort(tmpDevice.getSshPort());
                    existedDevice.setDescription(tmpDevice.getDescription());
                    existedDeviceList.add(existedDevice);

                    // The reply's reported fields are copied onto the managed row, which is then
                    // merged in its own transaction.
                    tmpDevice.setDeviceName(existedDevice.getDeviceName());
                    tmpDevice.setCpuMax(existedDevice.getCpuMax());
                    tmpDevice.setMemTotal(existedDevice.getMemTotal());
                    tmpDevice.setIpAddress(existedDevice.getIpAddress());
                    tmpDevice.setVersion(existedDevice.getVersion());
                    tmpDevice.setProduct(existedDevice.getProduct());
                    tmpDevice.setMachine_code(existedDevice.getMachine_code());
                    tmpDevice.setRegion_code(existedDevice.getRegion_code());
                    tmpDevice.setEssid(existedDevice.getEssid());
                    tmpDevice.setManage_protocol(existedDevice.getManage_protocol());
                    tmpDevice.setWebUIPort(existedDevice.getWebUIPort());
                    tmpDevice.setWirelessMode(existedDevice.getWirelessMode());
                    tmpDevice.setLongitude(existedDevice.getLongitude());
                    tmpDevice.setLatitude(existedDevice.getLatitude());
                    tmpDevice.setUplinkType(existedDevice.getUplinkType());
                    tmpDevice.setRootAPEssid(existedDevice.getRootAPEssid());
                    tmpDevice.setRootAPBssid(existedDevice.getRootAPBssid());

                    em.getTransaction().begin();
                    deviceDAO.merge(tmpDevice);
                    em.getTransaction().commit();

                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(ExceptionUtil.getException(e));
                    logger.error("device DAO failed");
                    // Left active, the transaction would make every later begin() fail.
                    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                }

            } else { // db中不存在设备，findDevice
                // Not in the init snapshot, so the row is looked up again by MAC, since one may
                // have been added after init, including by an earlier call.
                Device newDevice = discovered_deviceMap.get(key);
                newDevice.setDeviceName(newDevice.getDeviceName());
                try {
                    Device tempDevice = deviceDAO.findByMacAddr(key);
                    if (tempDevice == null) {
                        // With no stored row, a reply that already carries an ID is skipped and
                        // not listed; any other reply is inserted and logged.
                        if (newDevice == null || newDevice.getDeviceID() != null) {
                            continue;
                        }
                        em.getTransaction().begin();
                        deviceDAO.add(newDevice);
                        em.getTransaction().commit();

                        String msg = RL.get("DISCOVERY_HANDLER.FIND_NEWDEVICE") + newDevice.getDeviceName();
                        log.info(msg, newDevice);

                    } else { // db有记录
                        // A stored row exists: its ID and stored settings are copied onto the
                        // reply, and the reply's reported fields are merged into the row.
                        newDevice.setDeviceID(tempDevice.getDeviceID());
                        newDevice.setCpuMax(tempDevice.getCpuMax());
                        newDevice.setMemTotal(tempDevice.getMemTotal());
                        newDevice.setDeviceState(tempDevice.getDeviceState());
                        newDevice.setSshUsername(tempDevice.getSshUsername());
                        newDevice.setSshPort(tempDevice.getSshPort());
                        newDevice.setDescription(tempDevice.getDescription());


                        tempDevice.setDeviceName(newDevice.getDeviceName());
                        tempDevice.setIpAddress(newDevice.getIpAddress());
                        tempDevice.setMacAddress(newDevice.getMacAddress());
                        tempDevice.setEssid(newDevice.getEssid());
                        tempDevice.setHost(newDevice.getHost());
                        tempDevice.setLongitude(newDevice.getLongitude());
                        tempDevice.setLatitude(newDevice.getLatitude());
                        tempDevice.setMachine_code(newDevice.getMachine_code());
                        tempDevice.setManage_protocol(newDevice.getManage_protocol());
                        tempDevice.setOrg_code(newDevice.getOrg_code());
                        tempDevice.setPort_id(newDevice.getPort_id());
                        tempDevice.setProduct(newDevice.getProduct());
                        tempDevice.setRegion_code(newDevice.getRegion_code());
                        tempDevice.setRootAPEssid(newDevice.getRootAPEssid());
                        tempDevice.setRootAPBssid(newDevice.getRootAPBssid());
                        tempDevice.setVersion(newDevice.getVersion());
                        tempDevice.setUplinkType(newDevice.getUplinkType());
                        tempDevice.setWirelessMode(newDevice.getWirelessMode());
                        tempDevice.setWebUIPort(newDevice.getWebUIPort());
                        em.getTransaction().begin();
                        deviceDAO.merge(tempDevice);
                        em.getTransaction().commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(ExceptionUtil.getException(e));
                    logger.error("device DAO failed");
                    // Left active, the transaction would make every later begin() fail.
                    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                }

                // Reached after an insert, a merge or a caught failure, so any device missing from
                // the init snapshot is listed as new, even if its row already existed.
                newDeviceList.add(newDevice);
            }
        }

    }

    /**
     * Publishes the current lists, progress and message into the inherited result; a list is null
     * if it has not been built yet.
     */
    private void setResult(String msg) {

        result.put("newDeviceList", newDeviceList);
        result.put("existedDeviceList", existedDeviceList);
        result.put("failDeviceList", failedDeviceList);
        result.put("progress", task.getProcessing());
        result.put("msg", msg);

    }

    /**
     * Elapsed seconds from the hour, minute and second fields only. For example 10:59:50 to
     * 11:00:05 gives 1 h, 1 min, then 60+5-50 = 15 s. The hours are taken modulo 12, so a run
     * across noon or midnight counts right.
     */
    public int calInterval(Calendar sCalendar, Calendar fCalendar) {
        int hour = (fCalendar.get(Calendar.HOUR) - sCalendar.get(Calendar.HOUR) + 12) % 12;
        int mins = hour * 60 + fCalendar.get(Calendar.MINUTE) - sCalendar.get(Calendar.MINUTE);
        int second = mins * 60 + fCalendar.get(Calendar.SECOND) - sCalendar.get(Calendar.SECOND);
        return second;
    }

    /**
     * Returns the current list object; the next compareTwoList swaps in a new one, so a reference
     * held by a caller stops updating.
     */
    public List<Device> getNewDevicesList() {
        return newDeviceList;
    }

    public List<Device> getExistedDevicesList() {
        return existedDeviceList;
    }

    public List<Device> getFailDevicesList() {
        return failedDeviceList;
    }

    /**
     * The null checks let close run on an instance that never created a DAO; the EntityManager
     * itself is closed by run.
     */
    public void close() {
        if (null != deviceDAO) {
            deviceDAO.close();
        }
        if (null != taskDAO) {
            taskDAO.close();
        }
    }

    public BroadcastThread getBroadcastThread() {
        return broadcastThread;
    }

    /**
     * The loops see the flag only between polls, so the broadcast can take up to its 5 second poll
     * to stop.
     */
    public void setCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

    /**
     * Null entries are skipped; each probe and its client, if any, are told to stop.
     */
    public void setUnicastThreadCancel() {
        for (UnicastThread unicastThread : unicastThreadList) {
            if (unicastThread == null) {
                continue;
            }
            unicastThread.setStop(true);
            if (unicastThread.getClient() != null) {
                unicastThread.getClient().setStop(true);
            }
        }
    }

    // region: web handler
    public JSONObject startDiscovery() throws LogicException {

        // start discovery
        InitState initResult = init();
        if (initResult == InitState.INIT_OK) {
            // Registered under the task uuid so later poll and cancel requests, which arrive on
            // other handler instances, can find this running instance.
            DiscoveryWorkThread.getInstance().execute(this);
            DeviceService.runningTaskMap.put(task.getUuid(), this);

            JSONObject result = new JSONObject();
            // Returns the task as it stands after init, still PENDING.
            result.put(Term.DATA, task);
            return result;
        } else if (initResult == InitState.INIT_RUNNING) {
            throw new LogicException("DISCOVERY_HANDLER.TASK_IS_RUNNING");
        } else {
            throw new LogicException("DISCOVERY_HANDLER.INITIALIZATION_ERROR");
        }
    }

    public JSONObject pollDiscovery() throws InvalidInputException, Exception {

        String uuid;
        try {
            // A missing DATA object or uuid becomes an InvalidInputException.
            uuid = jso.getJSONObject("DATA").getString("uuid");
        } catch (Exception e) {

            e.printStackTrace();
            throw new InvalidInputException();
        }

        AbstractTaskService discoveryHandler = DeviceService.runningTaskMap.get(uuid);
        if (discoveryHandler != null && discoveryHandler.getTask() != null
                && discoveryHandler.getTask().getTaskState() != null) {
            // A completed task is removed here, so the next poll with the same uuid throws
            // NO_RUNNING_TASK; tasks in other states stay registered.
            if (discoveryHandler.getTask().getTaskState().equals(TaskState.COMPLETED)) {
                DeviceService.runningTaskMap.remove(uuid);
            }
            return fillResult(taskToJSON(discoveryHandler.getTask()));
        } else {

            throw new Exception("DISCOVERY_HANDLER.NO_RUNNING_TASK");
        }

    }

    public JSONObject taskToJSON(Task task) {
        // The task JSON is stored as a string; it is parsed back below so the response carries a
        // nested object.
        JSONObject result = JSONObject.fromObject(task);

        String taskJsonString = result.getString("taskJsonString");
        result.put("taskJsonString", JSONObject.fromObject(taskJsonString));
        return result;
    }

    public JSONObject cancelTask() throws Exception {
        String uuid;
        try {
            uuid = jso.getJSONObject("DATA").getString("uuid");
            // The text "null", in any case, is rejected the same way as a missing uuid.
            if (uuid.equalsIgnoreCase("null")) {
                throw new Exception();
            }
        } catch (Exception e) {

            e.printStackTrace();
            throw new InvalidInputException();
        }
        if (DeviceService.runningTaskMap.get(uuid) == null) {
            throw new Exception("DISCOVERY_HANDLER.NO_RUNNING_TASK");
        }
        // An exact class match, so a subclass of DiscoveryService takes the other branch.
        if (DeviceService.runningTaskMap.get(uuid).getClass().equals(DiscoveryService.class)) {
            DiscoveryService discoveryHandler = (DiscoveryService) DeviceService.runningTaskMap.get(uuid);
            if (discoveryHandler != null) {
                discoveryHandler.setCancel(true);
                if (discoveryHandler.getBroadcastThread() != null) {
                    // Stops the broadcast client directly so the broadcast loop sees the thread
                    // stop instead of running its full course.
                    discoveryHandler.getBroadcastThread().getClient().setStop(true);
                }
                if (discoveryHandler.unicastThreadList != null) {
                    discoveryHandler.setUnicastThreadCancel();
                }
                // Removed at once, so a poll after a cancel throws NO_RUNNING_TASK even while run
                // is still saving the CANCELLED task.
                DeviceService.runningTaskMap.remove(uuid);
                return fillResult("DISCOVERY_HANDLER.TASK_CANCELLED");
            } else {

                throw new Exception("DISCOVERY_HANDLER.NO_RUNNING_TASK");
            }
        } else { // ipscan
            // Any other registered task is treated as an IPScanService and only has its cancel
            // flag set.
            IPScanService ipscanHandler = (IPScanService) DeviceService.runningTaskMap.get(uuid);
            if (ipscanHandler != null) {
                ipscanHandler.setCancel(true);
                DeviceService.runningTaskMap.remove(uuid);
                return fillResult("DISCOVERY_HANDLER.TASK_CANCELLED");
            } else {

                throw new Exception("DISCOVERY_HANDLER.NO_RUNNING_TASK");
            }
        }
    }
// endregion
}
