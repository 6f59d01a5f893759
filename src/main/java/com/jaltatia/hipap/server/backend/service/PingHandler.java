package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.feature.Ping;
import com.jaltatia.hipap.server.backend.feature.PingPair;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.backend.workthread.PingWorkThread;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.TaskDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.Task;
import com.jaltatia.hipap.server.db.model.TaskState;
import com.jaltatia.hipap.server.db.model.TaskType;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one ping task over a list of devices: pingAll waits for every Ping, while poll reports
 * progress and stores the task once all Pings are done.
 */
public class PingHandler extends AbstractTaskService {

	Logger logger = LoggerFactory.getLogger(PingHandler.class);

	// Construct
	public PingHandler(JSONObject jso) {
		super(jso);
		// This constructor opens its own EntityManager; the other one works with the caller's.
		em = DatabaseManager.getInstance().getEntityManagerFactory()
				.createEntityManager();
	}

	// Uses the given entity manager instead of creating a new one
	public PingHandler(JSONObject jso, EntityManager em) {
		super(jso);
		this.em = em;
	}

	// Prepare for the ping and get basic parameters
	public void init() throws Exception {
		task = new Task();
		taskDAO = new TaskDAO(em);
		log = new LogService();
		pingMap = new HashMap<String, Ping>();
		initTask();
	}

	public void initTask() throws Exception {
		// From here on jso holds only the DATA object, so a second call to initTask would look for
		// DATA inside DATA.
		jso = jso.getJSONObject("DATA");
		ArrayList<Long> deviceIDList = new ArrayList<Long>();
		try {
			deviceIDList = getDeviceIDList();
			count = jso.getInt("count");
			timeout = jso.getInt("timeout");
		} catch (Exception e) {
			e.printStackTrace();
			// A missing deviceIDList, count or timeout, or a non-numeric device ID, all surface as
			// the same InvalidInputException.
			throw new InvalidInputException();
		}

		// An empty list is rejected before the task gets a name, date or uuid.
		if (deviceIDList.isEmpty()) {
			throw new LogicException("PING_HANDLER.EMPTY_DEVICE_LIST");
		}

		Date date = new Date();
		createDate = new Date(date.getTime());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		task.setTaskName("Ping [" + sdf.format(createDate) + "]");
		task.setCreateDate(createDate);

		task.setUuid(UUID.randomUUID().toString());
		task.setTaskType(TaskType.PING);

		// Get devicelist; IDs with no stored device are skipped
		deviceList = new ArrayList<Device>();
		for (int i = 0; i < deviceIDList.size(); i++) {
			Long deviceID = deviceIDList.get(i);
			Device dfound = em.find(Device.class, deviceID);
			if (null != dfound) {
				deviceList.add(dfound);
			}
		}
		// With no Ping to wait for, the task would never complete.
		if (deviceList.isEmpty()) {
			throw new LogicException("PING_HANDLER.EMPTY_DEVICE_LIST");
		}
	}

	// Ping all the devices in the list by using a thread pool
	public void pingAll() {

		// RL.get yields an empty string for a missing key, so the message may then hold only the
		// task name and type.
		String msg = RL.get("PING_HANDLER.PING_ALL_START_EVENT_LOG1")
				+ task.getTaskName()
				+ RL.get("PING_HANDLER.PING_ALL_START_EVENT_LOG2")
				+ task.getTaskType();
		log.event(msg);

		task.setTaskState(TaskState.RUNNING);

		PingWorkThread workThread = PingWorkThread.getInstance();

		for (Device d : deviceList) {

			String deviceIp = d.getIpAddress();
			String op = "-c " + count + " -W " + timeout;
			ArrayList<String> opList = new ArrayList<String>();
			opList.add(op);

			Ping pw = new Ping(d, count, timeout);
			workThread.execute(pw);

			msg = RL.get("PING_HANDLER.PING_SINGLE_START_LOG1") + d.getDeviceName()
					+ RL.get("PING_HANDLER.PING_SINGLE_START_LOG2")
					+ d.getIpAddress();
			log.info(msg, d);

			// The map is keyed by IP address. If two devices share an address, only the later Ping
			// stays in the map, so only that one is waited on and reported.
			pingMap.put(d.getIpAddress(), pw);
		}

		// Wait for the Ping execution
		while (!isStop) {
			Set<String> set = pingMap.keySet();
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				// check every device
				String ip = it.next();
				Ping p = pingMap.get(ip);
				// if one device is not completed yet, break the while loop and
				// continue to ping
				if (!p.isCompleted()) {
					break;
				}
				// if all devices completed, finish ping task
				if (!it.hasNext()) {
					task.setTaskState(TaskState.COMPLETED);
					isStop = true;
				}
			}
			// This sleep also runs after isStop is set, so pingAll returns about 1.5 seconds after
			// the last Ping completes.
			ThreadUtil.sleep(1500);
		}

		// ping_result_list is filled only by poll. If poll never ran, the task keeps no finish
		// date and no result JSON.
		if (ping_result_list.size() == 0) {
			return;
		}

		Date date = new Date();
		finishDate = new Date(date.getTime());
		task.setFinishDate(finishDate);

		msg = RL.get("PING_HANDLER.PING_ALL_COMPLETE_EVENT_LOG1")
				+ task.getTaskName()
				+ RL.get("PING_HANDLER.PING_ALL_COMPLETE_EVENT_LOG2")
				+ task.getTaskType();
		log.event(msg);

		// The stored results are those of the latest poll, not a fresh read of the Pings.
		JSONArray js_result_list = JSONArray.fromObject(ping_result_list);
		JSONObject js_ping_result = new JSONObject();
		js_ping_result.put("pingPairList", js_result_list);

		// Store the ping data into task's json string
		task.setTaskJsonString(js_ping_result.toString());
	}

	// This method is used to poll the status of ping task
	// return a json object including task and ping data
	public JSONObject poll() {
		// clear the result list
		ping_result_list.clear();

		// collect ping data
		Set<String> set = pingMap.keySet();
		// The result list was cleared above and is rebuilt in full on each call, so repeated polls
		// do not pile up entries.
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			// collect every device's analysis parameter
			String ip = it.next();

			Ping p = pingMap.get(ip);
			// An RTT of "0" is reported as "N/A". Sent, received, loss rate and any other RTT are
			// passed through as text.
			PingPair pp = new PingPair(p.getDevice().getDeviceID(), p
					.getDevice().getDeviceName(), p.getDevice().getIpAddress(),
					p.getSentNum() + "", p.getReceivedNum() + "", p
							.getLossRate()
							+ "", p.getRtt().equals("0") ? "N/A" : p.getRtt()
							+ "");
			ping_result_list.add(pp);
		}

		JSONArray js_result_list = JSONArray.fromObject(ping_result_list);
		JSONObject js_ping_result = new JSONObject();
		js_ping_result.put("pingPairList", js_result_list);

		// Store the ping data into task's json string
		task.setTaskJsonString(js_ping_result.toString());

		// check if all the ping threads are completed
		it = set.iterator();
		while (it.hasNext()) {
			// check every device
			String ip = it.next();
			Ping p = pingMap.get(ip);
			// if one device is not completed yet, break the while loop and
			// return
			if (!p.isCompleted()) {
				break;
			}
			// if all devices completed, finish ping task
			if (!it.hasNext()) {
				// Setting isStop here also ends the wait loop in pingAll.
				isStop = true;
				// task will be put into DB here
				finishPingTask();
			}
		}
		// The returned object is the serialized task, carrying the taskJsonString set just above.
		return JSONObject.fromObject(task);
	}

	// Stop ping task
	public void stopPingTask() {
		// Returns without doing anything when init has not run or no Ping was started.
		if (pingMap == null || pingMap.size() == 0) {
			return;
		}
		Set<String> set = pingMap.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String ip = it.next();
			Ping p = pingMap.get(ip);
			p.stopPing();
			String msg = RL.get("PING_HANDLER.PING_SINGLE_STOP_LOG1") + ip
					+ RL.get("PING_HANDLER.PING_SINGLE_STOP_LOG2");
			log.info(msg);
		}
	}

	// When the ping task is completed, all ping threads have completed
	// execution,
	// Tear down ping task
	private void finishPingTask() {
		task.setTaskState(TaskState.COMPLETED);

		Date date = new Date();
		finishDate = new Date(date.getTime());
		task.setFinishDate(finishDate);

		String msg = RL.get("PING_HANDLER.PING_ALL_COMPLETE_EVENT_LOG1")
				+ task.getTaskName()
				+ RL.get("PING_HANDLER.PING_ALL_COMPLETE_EVENT_LOG2")
				+ task.getTaskType();
		log.event(msg);

		JSONArray js_result_list = JSONArray.fromObject(ping_result_list);
		JSONObject js_ping_result = new JSONObject();
		js_ping_result.put("pingPairList", js_result_list);

		// Store the ping data into task's json string
		task.setTaskJsonString(js_ping_result.toString());

		// A failed add is only printed. The DAO is closed either way, and the task still leaves
		// runningTaskMap.
		try {
			em.getTransaction().begin();
			taskDAO.add(task);
			em.getTransaction().commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			taskDAO.close();
		}
		DeviceService.runningTaskMap.remove(task.getUuid());
	}

	// extract deviceIDList from json string
	private ArrayList<Long> getDeviceIDList() {
		ArrayList<Long> deviceIDList = new ArrayList<Long>();
		JSONArray js_list = jso.getJSONArray("deviceIDList");
		for (int i = 0; i < js_list.size(); i++) {
			deviceIDList.add(js_list.getLong(i));
		}
		return deviceIDList;
	}

	@Override
	public void run() {
		pingAll();
	}

	public void close() {
		taskDAO.close();
	}

	private Date createDate;
	private Date finishDate;

	private List<Device> deviceList;
	private int count;
	private int timeout;

	// indicate the continuity of the ping process.
	private boolean isStop = false;

	// Ping result list
	private List<PingPair> ping_result_list = new ArrayList<PingPair>();

	private LogService log;
	private HashMap<String, Ping> pingMap;

	private EntityManager em;
}
