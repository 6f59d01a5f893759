/*
 * Runs one IP discovery scan as a background task and tracks its progress. startScan calls init,
 * which checks the requested IPv4 range in CIDR form, builds a Task record and loads the known
 * devices. It then hands this object to the discovery worker and registers it under the task uuid
 * in DeviceService.runningTaskMap. run drains devices that IPScanThread puts on a shared queue and
 * matches them by MAC address against the database with compareTwoList. It rewrites the task's
 * progress JSON after each poll and persists the Task in one transaction on the instance's
 * EntityManager. run depends on init having set the range, queue and maps. The EntityManager is
 * closed when run ends, so an instance scans only once.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.feature.IPScanThread;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.backend.workthread.DiscoveryWorkThread;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.TaskDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.Task;
import com.jaltatia.hipap.server.db.model.TaskState;
import com.jaltatia.hipap.server.db.model.TaskType;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPScanService extends AbstractTaskService implements Runnable {

	/**
	 * Scan duration in minutes: run multiplies it by 60*1000 to get milliseconds, and
	 * updateInterval multiplies it by 60 to get seconds, so 0.5 means 30 seconds.
	 */
	private static final double INTERVAL = 0.5;
			

	public enum InitState {
		INIT_OK, INIT_RUNNING, INIT_ERROR
	};

	Logger logger = LoggerFactory.getLogger(IPScanService.class);

	private User creator;
	private Date createDate;
	private Date finishDate;
	private Calendar sCalendar;
	private Calendar fCalendar;
	private double interval;
	/**
	 * Shortest accepted prefix length; a /21 covers 2^11 = 2048 addresses, so larger ranges are
	 * refused by validateIPRange.
	 */
	private static final int MASK_LENGTH_LIMIT = 21;
	private double unicast_time = 0;

	private DeviceDAO deviceDAO;
	private TaskDAO taskDAO;

	private EntityManager em;

	/**
	 * Every device seen so far in this scan, keyed by MAC address; a later sighting of the same
	 * MAC replaces the earlier one.
	 */
	private HashMap<String, Device> discovered_deviceMap;
	/**
	 * Snapshot of the database devices taken in init, keyed by MAC, used to decide whether a
	 * discovered device already exists.
	 */
	private HashMap<String, Device> tempMap;
	/**
	 * Database devices from init; those whose MAC is never discovered end up in failDevicesList.
	 */
	private List<Device> db_deviceList;

	/**
	 * Rebuilt from scratch on every compareTwoList call, so they always describe the whole scan so
	 * far, not only the last device.
	 */
	private List<Device> newDevicesList;
	private List<Device> existedDevicesList;
	private List<Device> failDevicesList;

	private JSONObject jmsg;
	/**
	 * Written by setCancel from another thread and read in run's loops, hence volatile.
	 */
	private volatile boolean isCancel = false;
	private LogService log;

	/**
	 * IPScanThread produces into this queue and run consumes from it.
	 */
	private LinkedBlockingQueue<Device> recv_deviceQueue;

	/**
	 * First and last address of the validated range, set by validateIPRange as dotted strings.
	 */
	private String ipStart;
    private String ipEnd;

	/**
	 * Opens its own EntityManager, which run closes when it finishes.
	 */
	public IPScanService(JSONObject jso) {
		super(jso);

		this.em = DatabaseManager.getInstance().getEntityManagerFactory()
				.createEntityManager();
	}

	/**
	 * Uses a caller-supplied EntityManager; run still begins a transaction on it and closes it at
	 * the end.
	 */
	public IPScanService(JSONObject jso, EntityManager em) {
		super(jso);
		this.em = em;
	}


	/**
	 * Must run before run, since it creates the queue, maps and Task that run uses; startScan
	 * calls it. Returns INIT_ERROR on a bad range or any exception, and INIT_RUNNING only if this
	 * same instance already holds a running task.
	 */
	public InitState init(User creator) {
		log = new LogService();
		jmsg = new JSONObject();

		Date date = new Date();
		createDate = new Date(date.getTime());
		sCalendar = Calendar.getInstance();
		sCalendar.setTime(createDate);
		try {
			// Throws if DATA or range is absent; the outer catch turns that into INIT_ERROR.
			String ipRange = jso.getJSONObject("DATA").getString("range");
			if (!validateIPRange(ipRange)) {
				return InitState.INIT_ERROR;
			}

			// The range is validated before this check, so a bad range reports INIT_ERROR even
			// while a task is running.
			if (this.task != null && this.task.getTaskState() == TaskState.RUNNING) {
				return InitState.INIT_RUNNING;
			}


			this.task = new Task();
			this.task.setCreateDate(createDate);
			this.task.setTaskName("IPScan");
			this.task.setCreator(creator.getUsername());
			this.task.setTaskType(TaskType.DISCOVERY);
			this.task.setUuid(UUID.randomUUID().toString());
			this.task.setInterval(INTERVAL);
			interval = INTERVAL;

			discovered_deviceMap = new HashMap<String, Device>();
			recv_deviceQueue = new LinkedBlockingQueue<Device>();

			deviceDAO = new DeviceDAO(em);

			// A failed device load is only logged; the list then falls back to empty and every
			// discovered device is treated as new.
			try {
				db_deviceList = deviceDAO.getDeviceList();
			} catch (Exception e) {
				logger.error(ExceptionUtil.getException(e));
				logger.error("device DAO failed");
			}

			if (null == db_deviceList || db_deviceList.size() <= 0) {
				db_deviceList = new ArrayList<Device>();
			}

			// With duplicate MACs in the database, the last device in the list wins.
			tempMap = new HashMap<String, Device>();
			for (Device d : db_deviceList) {
				tempMap.put(d.getMacAddress(), d);
			}

			newDevicesList = new ArrayList<Device>();
			failDevicesList = new ArrayList<Device>();
			existedDevicesList = new ArrayList<Device>();

		} catch (Exception e) {
			e.printStackTrace();
			return InitState.INIT_ERROR;
		}

		return InitState.INIT_OK;
	}

	/**
	 * Runs on the discovery worker. It starts the scanner, consumes devices until the scanner
	 * stops or the task is cancelled, drains what remains, then stores the final state and result
	 * lists and commits.
	 */
	@Override
	public void run() {

		// The transaction stays open for the whole scan, so every device add and merge done by
		// compareTwoList is committed or rolled back together at the end.
		this.em.getTransaction().begin();

		int count = 0;

		String msg = RL.get("DISCOVERY_HANDLER.TASK_START") + this.task.getTaskName();
		log.event(msg);

		Date sdate = new Date();
		this.createDate = new Date(sdate.getTime());
		sCalendar.setTime(createDate);

		this.task.setTaskState(TaskState.RUNNING);
		this.task.setProcessing(5);

		// With INTERVAL 0.5 this gives 0.5*60*1000 = 30000 ms for the scanner.
		int translatedInterval = (int) (this.task.getInterval() * 60 * 1000.0);

		IPScanThread thread;
		// Uses the single-address constructor when no end address is set.
		if(ipEnd.length() == 0) {
			thread = new IPScanThread(this.ipStart,recv_deviceQueue,translatedInterval);
			thread.start();
		} else {
			thread = new IPScanThread(ipStart, ipEnd, recv_deviceQueue, translatedInterval);
			thread.start();
		}



		// The 500 ms poll timeout keeps stop and cancel checks at least twice a second. A timeout
		// yields null, and findOne still refreshes the progress with it.
		while (!thread.getIsStop() && !this.isCancel) {
			Device d;
			try {
				d = recv_deviceQueue.poll(500L, TimeUnit.MILLISECONDS);
				findOne(d);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}

		boolean remainFlag = false;
		// Devices queued after the scanner stopped are only put into the map here, and one
		// compareTwoList at the end handles them together.
		while (!recv_deviceQueue.isEmpty() && !this.isCancel) {

			Device d = null;
			d = recv_deviceQueue.poll();
			if (d != null) {
				discovered_deviceMap.put(d.getMacAddress(), d);
				remainFlag = true;
			}

		}

		if (remainFlag) {
			compareTwoList();
			updateProcess();
		}

		Date date = new Date();
		this.finishDate = new Date(date.getTime());
		this.task.setFinishDate(finishDate);

		// A cancelled task keeps its last progress value; only completion sets it to 100.
		if (this.isCancel) {
			// Cancel
			this.task.setTaskState(TaskState.CANCELLED);

			msg = RL.get("DISCOVERY_HANDLER.TASK_CANCEL") + this.task.getTaskName();
			log.error(msg);

			JSONObject js_taskJsonString = new JSONObject();

			js_taskJsonString.put("newDevicesList", newDevicesList);
			js_taskJsonString.put("existedDevicesList", existedDevicesList);
			js_taskJsonString.put("failDevicesList", failDevicesList);

			this.task.setTaskJsonString(js_taskJsonString.toString());

		} else {
			// Finished
			this.task.setTaskState(TaskState.COMPLETED);
			this.task.setProcessing(100);

			msg = RL.get("DISCOVERY_HANDLER.TASK_OK") + this.task.getTaskName();
			log.event(msg);

			JSONObject js_taskJsonString = new JSONObject();

			js_taskJsonString.put("newDevicesList", newDevicesList);
			js_taskJsonString.put("existedDevicesList", existedDevicesList);
			js_taskJsonString.put("failDevicesList", failDevicesList);

			this.task.setTaskJsonString(js_taskJsonString.toString());
		}

		if (null != this.task.getUuid()) {
		}

		date = new Date();
		this.finishDate = new Date(date.getTime());
		this.task.setFinishDate(finishDate);

		this.taskDAO = new TaskDAO(this.em);
		try {

			// A task with an ID of zero or more is merged as an existing row; otherwise it is
			// inserted.
			if (null != this.task.getTaskID() && this.task.getTaskID() >= 0) {
				this.taskDAO.merge(this.task);
			} else {
				this.taskDAO.add(this.task);
			}

			// On failure the whole transaction is rolled back, including device changes made
			// during the scan, and the EntityManager is closed either way.
			this.em.getTransaction().commit();

		} catch (Exception e) {
			this.em.getTransaction().rollback();
			e.printStackTrace();
		} finally {

			this.em.close();
		}
	}

	/**
	 * Called for each poll result, including null after a timeout. It refreshes progress, records
	 * the device, reconciles every discovered device with the database and rewrites the task's
	 * progress JSON.
	 */
	public void findOne(Device device) {

		updateInterval();

		if (null != device) {
			discovered_deviceMap.put(device.getMacAddress(), device);
		}

		compareTwoList();

		JSONObject js_taskJsonString = new JSONObject();

		js_taskJsonString.put("newDevicesList", newDevicesList);
		js_taskJsonString.put("existedDevicesList", existedDevicesList);
		js_taskJsonString.put("failDevicesList", failDevicesList);

		this.task.setTaskJsonString(js_taskJsonString.toString());
	}

	/**
	 * Same as findOne without adding a device; run calls it after the final compare.
	 */
	public void updateProcess() {
		updateInterval();

		JSONObject js_taskJsonString = new JSONObject();

		js_taskJsonString.put("newDevicesList", newDevicesList);
		js_taskJsonString.put("existedDevicesList", existedDevicesList);
		js_taskJsonString.put("failDevicesList", failDevicesList);

		this.task.setTaskJsonString(js_taskJsonString.toString());
	}

	// Sorts discovered devices into new, existing and missing ones and syncs them with the database
	public void compareTwoList() {
		// Example: database devices A, B and discovered devices A, C give existed [A], new [C] and
		// fail [B].
		newDevicesList = new ArrayList<Device>();
		failDevicesList = new ArrayList<Device>();
		existedDevicesList = new ArrayList<Device>();

		for (Device d : db_deviceList) {
			if (!discovered_deviceMap.containsKey(d.getMacAddress())) {
				failDevicesList.add(d);
			}
		}

		// Each call walks the whole discovered map, so devices found earlier are merged into the
		// database again on every poll.
		deviceDAO = new DeviceDAO(em);

		Set<String> keys = discovered_deviceMap.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
			String key = it.next();
			// Known MAC: the scanned device takes its ID, CPU and memory from the snapshot, then
			// is checked against the current database row.
			if (tempMap.containsKey(key)) {

				Device existedDevice = discovered_deviceMap.get(key);
				existedDevice.setDeviceID(tempMap.get(key).getDeviceID());
				existedDevice.setDeviceName(existedDevice.getDeviceName());
				existedDevice.setCpuMax(tempMap.get(key).getCpuMax());
				existedDevice.setMemTotal(tempMap.get(key).getMemTotal());
				try {

					Device tmpDevice = deviceDAO.find(Device.class,
							existedDevice.getDeviceID());

					// The row was deleted since init. Removing the MAC from tempMap skips it this
					// time, and later calls handle it through the new-device branch.
					if (tmpDevice == null) {

						tempMap.remove(key);
						continue;
					}

					// Copies fields kept only in the database (state, SSH settings, description)
					// onto the scanned copy, so the result lists show them.
					existedDevice.setDeviceState(tmpDevice.getDeviceState());

					existedDevice.setSshUsername(tmpDevice.getSshUsername());
					existedDevice.setSshPassword(tmpDevice.getSshPassword());
					existedDevice.setSshPort(tmpDevice.getSshPort());
					existedDevice.setDescription(tmpDevice.getDescription());

					existedDevicesList.add(existedDevice);

					// Merge!!
					tmpDevice.setDeviceName(existedDevice.getDeviceName());
					// Then scanned network and product fields go the other way, onto the managed
					// entity, which is merged.
					tmpDevice.setCpuMax(existedDevice.getCpuMax());
					tmpDevice.setMemTotal(existedDevice.getMemTotal());
					tmpDevice.setIpAddress(existedDevice.getIpAddress());
					tmpDevice.setVersion(existedDevice.getVersion());
					tmpDevice.setProduct(existedDevice.getProduct());
					tmpDevice.setMachine_code(existedDevice.getMachine_code());
					tmpDevice.setRegion_code(existedDevice.getRegion_code());
					tmpDevice.setEssid(existedDevice.getEssid());
					tmpDevice.setManage_protocol(existedDevice
							.getManage_protocol());
					tmpDevice.setWebUIPort(existedDevice.getWebUIPort());

					tmpDevice.setWirelessMode(existedDevice.getWirelessMode());
					tmpDevice.setLongitude(existedDevice.getLongitude());
					tmpDevice.setLatitude(existedDevice.getLatitude());

					tmpDevice.setUplinkType(existedDevice.getUplinkType());
					tmpDevice.setRootAPEssid(existedDevice.getRootAPEssid());
					tmpDevice.setRootAPBssid(existedDevice.getRootAPBssid());

					deviceDAO.merge(tmpDevice);

				} catch (Exception e) {
					e.printStackTrace();

					logger.error(ExceptionUtil.getException(e));
					logger.error("device DAO failed");
				}

			} else {

				Device newDevice = discovered_deviceMap.get(key);

				newDevice.setDeviceName(newDevice.getDeviceName());

				try {

					// The MAC is not in the snapshot, so the database is searched by MAC. It is
					// inserted when absent; otherwise the stored row is updated, as in the
					// known-device branch.
					Device tempDevice = deviceDAO.findByMacAddr(key);

					if (tempDevice == null) {

						if (newDevice == null) {
							continue;
						}

						deviceDAO.add(newDevice);

						String msg = RL.get("DISCOVERY_HANDLER.FIND_NEWDEVICE")
								+ newDevice.getDeviceName();
						log.info(msg, newDevice);
					}
					else{

					// Merge!!
					newDevice.setDeviceID(tempDevice.getDeviceID());
					newDevice.setCpuMax(tempDevice.getCpuMax());
					newDevice.setMemTotal(tempDevice.getMemTotal());

						newDevice.setDeviceState(tempDevice.getDeviceState());
					newDevice.setSshUsername(tempDevice.getSshUsername());
					newDevice.setSshPassword(tempDevice.getSshPassword());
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
						tempDevice.setManage_protocol(newDevice
								.getManage_protocol());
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

						deviceDAO.merge(tempDevice);

					}

				} catch (Exception e) {
					e.printStackTrace();

					logger.error(ExceptionUtil.getException(e));
					logger.error("device DAO failed");
				}

				// Added even if the database step threw, so a device can appear as new without
				// having been stored.
				newDevicesList.add(newDevice);

			}
		}

	}

	// return the interval in second
	public int calInterval(Calendar sCalendar, Calendar fCalendar) {

		// Calendar.HOUR runs 0 to 11, so the hours are taken modulo 12 for a start and end on
		// opposite sides of noon or midnight.
		int hour = (fCalendar.get(Calendar.HOUR) - sCalendar.get(Calendar.HOUR) + 12) % 12;
		// Example: start 11:59:50 (HOUR 11), end 12:00:10 (HOUR 0): hour (0-11+12)%12 = 1, mins
		// 60+0-59 = 1, second 60+10-50 = 20.
		int mins = hour * 60 + fCalendar.get(Calendar.MINUTE)
				- sCalendar.get(Calendar.MINUTE);
		int second = mins * 60 + fCalendar.get(Calendar.SECOND)
				- sCalendar.get(Calendar.SECOND);

		return second;
	}

	/**
	 * Turns elapsed time into a percentage of the planned scan time, clamped to 5..100.
	 */
	public void updateInterval() {

		fCalendar = Calendar.getInstance();
		fCalendar.setTime(new Date());

		int timeInterval = calInterval(sCalendar, fCalendar);
		double processing = 0.0;
		// ignore negative intervals
		if (timeInterval >= 0) {
			// Example: 12 s elapsed with interval 0.5 gives 12/(0.5*60)*100 = 40.
			processing = timeInterval / (interval * 60.0) * 100;
		}

		// The floor of 5 matches the value run sets at start, so progress never shows below it
		// while running.
		if (processing < 5) {
			processing = 5;
		}

		if (processing > 100) {
			processing = 100;
		}

		task.setProcessing((int) processing);
	}

	/**
	 * The run loops see the flag at their next check; run then marks the task CANCELLED.
	 */
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	/**
	 * start scanning
	 *
	 */
	public JSONObject startScan(User user) throws Exception {
		// On success the task is both queued for execution and registered for polling; otherwise
		// the exception message is a resource key naming the failure.
		InitState initResult = this.init(user);

		if (initResult == InitState.INIT_OK) {

			// get the workthread to execute the task
			DiscoveryWorkThread.getInstance().execute(this);

			// put the task into the runningTaskMap in DeviceService
			DeviceService.runningTaskMap.put(task.getUuid(), this);

			JSONObject result = new JSONObject();
			result.put(Term.DATA, this.task);

			return result;
		}

		else {

			if (initResult == InitState.INIT_RUNNING) {
				throw new Exception("DISCOVERY_HANDLER.TASK_IS_RUNNING");
			} else {
				throw new Exception("DISCOVERY_HANDLER.INITIALIZATION_ERROR");
			}
		}

	}

	/**
	 * Reads the uuid from the request and returns the current state of that task; a missing uuid
	 * becomes InvalidInputException.
	 */
	public JSONObject pollScan() throws Exception {

		// get uuid
		String uuid;
		try {
			uuid = jso.getJSONObject("DATA").getString("uuid");
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}

		AbstractTaskService ipscanHandler = DeviceService.runningTaskMap
				.get(uuid);

		if (ipscanHandler != null) {
			
			// A completed task is removed from the map after this response, so a later poll with
			// the same uuid throws NO_RUNNING_TASK. Other states stay in the map.
			if (ipscanHandler.task.getTaskState().equals(TaskState.COMPLETED)) {
				DeviceService.runningTaskMap.remove(uuid);
			}

			return fillResult(taskToJSON(ipscanHandler.getTask()));
		}

		throw new Exception("DISCOVERY_HANDLER.NO_RUNNING_TASK");
	}

	/**
	 * Serialises a Task to JSON and turns its taskJsonString from a string back into a nested
	 * object, so clients receive the device lists as structure.
	 */
	public JSONObject taskToJSON(Task task) {

		JSONObject result = JSONObject.fromObject(task);

		String taskJsonString = result.getString("taskJsonString");
		result.put("taskJsonString", JSONObject.fromObject(taskJsonString));

		return result;

	}


	/**
	 * Accepts only "a.b.c.d/n" with each octet 0..255 and n 0..32 and n at least 21. It stores the
	 * network's first and last address in ipStart and ipEnd.
	 */
	private boolean validateIPRange(String ipRange) {

		String pattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])/([0-2]?\\d|3[0-2])$";

		long[] ip = { -1, -1, -1, -1 };
        int mask = -1;
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(ipRange);


		if (m.find()) {
			ip[0] = Integer.valueOf(m.group(1));
			ip[1] = Integer.valueOf(m.group(2));
			ip[2] = Integer.valueOf(m.group(3));
			ip[3] = Integer.valueOf(m.group(4));
			mask = Integer.valueOf(m.group(5));

			if(mask < MASK_LENGTH_LIMIT)
				return false;

			long ipGetL = (ip[0]<<24)+(ip[1]<<16)+(ip[2]<<8)+ip[3];
			// The mask keeps the top mask bits; for /24 this gives 192.168.1.0.
			long ipStartL = ipGetL&(0xffffffff<<(32-mask));
			// Adds 2^(32-mask) - 1 addresses: for /24, 0 + 256 - 1 gives 192.168.1.255.
			long ipEndL = ipStartL+(1<<( 32-mask))-1;

			this.ipStart = IPlong2str(ipStartL);
			this.ipEnd = IPlong2str(ipEndL);
		} else {
			return false;
		}

		return true;
	}


	/**
	 * Splits a 32-bit address held in a long into dotted octets; the top octet needs no masking
	 * because the value has no bits above 32.
	 */
	private String IPlong2str(long ipLong) {
		String ret = "";
		ret += (ipLong>>24) + ".";
		ret += ((ipLong>>16)&(0x0ff)) + ".";
		ret += ((ipLong>>8)&(0x0ff)) + ".";
		ret += (ipLong)&(0x0ff);
		return ret;
	}
}
