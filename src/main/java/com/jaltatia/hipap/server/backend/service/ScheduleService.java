/*
 * Handles schedule requests: each public method reads its input from the request JSON held by the
 * base class, changes Schedule rows through ScheduleDAO and keeps the matching Quartz jobs in
 * ServerTaskScheduler in step. Most public methods end by returning the refreshed schedule list
 * wrapped by fillResult. Add and edit validate the DATA object first, then fill the single
 * Schedule held in the schedule field, building a six-field cron string from the period settings.
 * Delete, deactivate, activate and run work on stored schedules looked up by ID. A job is found by
 * a key built from schedule name, ID and task type, so adding and deleting must build it the same
 * way. Failures are mapped to InvalidInputException, LogicException or DatabaseException carrying
 * message keys.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.schedule.ServerTaskScheduler;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.ScheduleDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.Schedule;
import com.jaltatia.hipap.server.db.model.TaskType;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleService extends AbstractService {

	Logger logger = LoggerFactory.getLogger(ScheduleService.class);

	/**
	 * Working entity filled by addSchedule or editSchedule; getEmptyCredentialDeviceList reads its
	 * task type, so it only gives a meaningful answer after one of those has filled it.
	 */
	private Schedule schedule;
	private ScheduleDAO scheduleDAO;
	private LogService log;

	private EntityManager em;
	private User user;

	public ScheduleService(JSONObject jso, EntityManager em, User user) {
		super(jso);
		this.em = em;
		this.user = user;
		scheduleDAO = new ScheduleDAO(em);
		schedule = new Schedule();
		log = new LogService();
	}

	/**
	 * Serialises every stored schedule and reshapes the period fields. A period of -1 means no
	 * recurrence, so the three period fields are dropped; otherwise they move into a nested period
	 * object whose periodType is the name from periodNum2String. For example, period 1 with
	 * periodDate MON, periodTimeH 8 and periodTimeM 30 becomes period {periodType week, periodDate
	 * MON, periodTimeH 8, periodTimeM 30}.
	 */
	public JSONArray getScheduleList() throws Exception {
		List<Schedule> scheduleList = scheduleDAO.getScheduleList();
		JSONArray scheduleListJsa = JSONArray.fromObject(scheduleList);

		for (int i = 0; i < scheduleListJsa.size(); i++) {
			JSONObject scheduleTuple = scheduleListJsa.getJSONObject(i);
			int period = scheduleTuple.getInt("period");

			if (period == -1) {
				scheduleTuple.put("period", -1);
				scheduleTuple.discard("periodTimeH")
						.discard("periodTimeM")
						.discard("periodDate");
			} else {
				JSONObject periodBody = new JSONObject();
				periodBody.put("periodType",
						periodNum2String(scheduleTuple
								.getInt("period")));
				periodBody.put("periodDate", scheduleTuple
						.getString("periodDate"));
				periodBody.put("periodTimeH", scheduleTuple
						.getString("periodTimeH"));
				periodBody.put("periodTimeM", scheduleTuple
						.getString("periodTimeM"));

				scheduleTuple.discard("periodTimeH")
						.discard("periodTimeM")
						.discard("periodDate");

				scheduleTuple.put("period", periodBody);
			}

		}

		return scheduleListJsa;
	}

	/**
	 * Any failure, including a DAO error, is logged and reported as SCHEDULE_DAO_ERR.
	 */
	public JSONObject getScheduleListJso() throws DatabaseException {
		try {
			return fillResult(getScheduleList());
		} catch (Exception e) {
			logger.warn(e.toString(), e);
			throw new DatabaseException(
					"SCHEDULE_HANDLER.SCHEDULE_DAO_ERR");
		}
	}

	/**
	 * Creates a schedule from DATA in two stages. Parsing errors become InvalidInputException.
	 * Then the end-date check, insert and job registration run, with scheduler failures reported
	 * as SCHEDULE_WONT_FIRE and anything else as SCHEDULE_DAO_ERR.
	 */
	public JSONObject addSchedule() throws Exception {

		/*
		 * validate the input jso;
		 */
		try {
			validateScheduleInput();

			JSONObject dataBody = jso.getJSONObject("DATA");

			// basicInfo
			Date cdate = new Date();
			schedule.setCreateDate(new Date(cdate.getTime()));
			schedule.setCreator(user.getUsername());
			schedule.setScheduleName(dataBody
					.getString("scheduleName"));
			schedule.setIsActive(true);
			schedule.setTaskType(TaskType.fromString(dataBody
					.getString("taskType")));
			schedule.setUuid(UUID.randomUUID().toString());

			// period,default null
			String interval = null;
			int periodType;
			JSONObject period = dataBody.getJSONObject("period");

			if (!period.isNullObject()) {
				periodType = periodString2Type(period
						.getString("periodType"));
				String periodTimeH = period
						.getString("periodTimeH");
				String periodTimeM = period
						.getString("periodTimeM");
				schedule.setPeriodTimeH(periodTimeH);
				schedule.setPeriodTimeM(periodTimeM);

				// Builds a cron string in the order seconds, minutes, hours, day of month, month,
				// day of week, with seconds fixed at 0. With hour 8 and minute 30, month with
				// periodDate 15 gives "0 30 8 15 * ?", week with MON gives "0 30 8 ? * MON", and
				// day gives "0 30 8 * * ?".
				interval = "0 " + periodTimeM + " " + periodTimeH + " ";
				switch (periodType) {
				case 0: // month
					interval += period.getString("periodDate")
							+ " ";
					interval += "* ?"; // month, day-of-week
					schedule.setPeriodDate(period.getString("periodDate"));
					break;
				case 1: // week
					interval += "? * ";
					interval += period.getString("periodDate");
					schedule.setPeriodDate(period.getString("periodDate"));
					break;
				case 2: // day
					interval += "* * ?";
					break;
				// Not reached for input that passed validateScheduleInput, whose own default
				// rejects type -1.
				default:
					logger.error(RL
							.get("SCHEDULE_HANDLER.ERROR.SCHEDULE_PERIOD_ERROR")
							+ period);
					throw new InvalidInputException();
				}
				schedule.setCronInterval(interval);
			} else {
				// No period object means a one-off schedule: no cron string is set, and -1 is the
				// marker getScheduleList checks.
				periodType = -1;
			}
			schedule.setPeriod(periodType);

			// startDate endDate
			JSONObject s_date = dataBody.getJSONObject("startDate");
			// Dates arrive as objects with an epoch-millisecond time field; see getDateFromEpoch.
			Date startDate = getDateFromEpoch(s_date);
			schedule.setStartDate(startDate);

			JSONObject e_date = dataBody.getJSONObject("endDate");
			Date endDate = getDateFromEpoch(e_date);
			schedule.setEndDate(endDate);
		} catch (InvalidInputException ie) {
			ie.printStackTrace();
			throw ie;
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}

		// taskJSONstring
		schedule.setTaskJsonString(jso.getJSONObject("DATA")
				.toString());

		// persist to DB and server scheduler
		try {
			
			// Checked before the insert, so a schedule whose end date is not after now is never
			// stored. The SchedulerException thrown here lands in the catch below and becomes
			// SCHEDULE_WONT_FIRE, as does any SchedulerException from job registration.
			Date dateNow = new Date();
			if (!schedule.getEndDate().after(dateNow))
			{
				throw new SchedulerException();
			}
			
			// The row is inserted before the job is registered, and the job key is built from the
			// entity's name and ID as they stand after the insert.
			scheduleDAO.add(schedule);
			addScheduleToServerScheduler(schedule);
			JSONObject result = new JSONObject();
			result.put("scheduleList", getScheduleList());
			// Uses the task type from the schedule field filled above.
			result.put("emptyCredentialDeviceList", getEmptyCredentialDeviceList());

			String msg = RL
					.get("SCHEDULE_HANDLER.SCHEDULE_ADD_SUCC")
					+ schedule.getScheduleName();
			log.info(msg);

			return fillResult(result);
		} catch (SchedulerException se) {
			logger.info("The schedule will not fire");
			throw new LogicException("SCHEDULE_HANDLER.SCHEDULE_WONT_FIRE");
					
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException("SCHEDULE_HANDLER.SCHEDULE_DAO_ERR");
		}
	}

	/**
	 * Checks DATA without storing anything. scheduleName must be present and taskType must map to
	 * a known TaskType. When a period object is given, the hour must be 0 to 23 and the minute 0
	 * to 59 (one or two digits); a monthly periodDate must be 1 to 31 and a weekly one a
	 * three-letter day such as MON. Every failure, including a missing key, is turned into
	 * InvalidInputException.
	 */
	private void validateScheduleInput() throws InvalidInputException {
		try {
			JSONObject dataBody = jso.getJSONObject("DATA");
			// basicInfo
			dataBody.getString("scheduleName");
			TaskType taskType = TaskType.fromString(dataBody
					.getString("taskType"));

			if (taskType == null) {
				throw new Exception();
			}

			// period,default null
			JSONObject period = dataBody.getJSONObject("period");

			if (!period.isNullObject()) {
				int periodType = periodString2Type(period
						.getString("periodType"));
				String periodTimeH = period
						.getString("periodTimeH");
				String periodTimeM = period
						.getString("periodTimeM");
				String pattern = "^[0-5]?[0-9]$";
				if (!(periodTimeH.matches("^([01]?[0-9]|2[0-3])$") && periodTimeM
						.matches(pattern)))
					throw new InvalidInputException();

				switch (periodType) {
				case 0: {
					String monthDate = period
							.getString("periodDate");
					pattern = "^([1-9]|[1-2][0-9]|3[0-1])$";
					if (!monthDate.matches(pattern))
						throw new InvalidInputException();
					break;
				}
				case 1: {
					String weekDate = period
							.getString("periodDate");
					pattern = "^MON|TUE|WED|THU|FRI|SAT|SUN";
					if (!weekDate.matches(pattern))
						throw new InvalidInputException();
					break;
				}
				case 2:
					break;
				// An unknown periodType string maps to -1 in periodString2Type and is rejected
				// here.
				default:
					logger.error(RL
							.get("SCHEDULE_HANDLER.ERROR.SCHEDULE_PERIOD_ERROR")
							+ period);
					throw new InvalidInputException();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}
	}

	/**
	 * Lists the device IDs named by the request whose stored SSH username or password is null or
	 * empty, or whose port is null or 0. DISCOVERY returns null; UPGRADE takes IDs from
	 * pairList[].deviceID, REBOOT and MANAGE from deviceIDList, and any other type yields an empty
	 * array. IDs with no device row are skipped.
	 */
	private JSONArray getEmptyCredentialDeviceList()
			throws Exception {
		TaskType currentTaskType = schedule.getTaskType();
		if (currentTaskType.equals(TaskType.DISCOVERY)) {
			return null;
		}
		ArrayList<Long> deviceIDList = new ArrayList<>();
		// Replaces the shared jso with its DATA object, so any later read of jso in this instance
		// sees the inner object.
		jso = jso.getJSONObject("DATA");
		if (currentTaskType.equals(TaskType.UPGRADE)) {
			JSONArray pairList = jso
					.getJSONArray("pairList");
			for (int i = 0; i < pairList.size(); i++) {
				deviceIDList.add(pairList.getJSONObject(i).getLong("deviceID"));
			}
		}

		if (currentTaskType.equals(TaskType.REBOOT)
				|| currentTaskType.equals(TaskType.MANAGE)) {
			System.out.println(jso.toString());
			JSONArray js_deviceID_List = jso
					.getJSONArray("deviceIDList");
			for (int i = 0; i < js_deviceID_List.size(); i++) {
				deviceIDList.add(js_deviceID_List.getLong(i));
			}
		}
		JSONArray emptyDeviceIDList = new JSONArray();
		Device device;
		DeviceDAO deviceDAO = new DeviceDAO(em);
		for (long deviceID : deviceIDList) {
			device = deviceDAO.find(Device.class, deviceID);
			if (device != null) {
				if (device.getSshUsername() == null
						|| device.getSshUsername().isEmpty()
						|| device.getSshPassword() == null
						|| device.getSshPassword().isEmpty()
						|| device.getSshPort() == null
						|| device.getSshPort() == 0) {
					emptyDeviceIDList.add(deviceID);
				}
			}
		}
		return emptyDeviceIDList;

	}

	/**
	 * Expects an object whose time field holds epoch milliseconds; a missing or non-numeric field
	 * becomes InvalidInputException.
	 */
	private Date getDateFromEpoch(JSONObject dateJSON)
			throws InvalidInputException {
		try {
			return new Date(dateJSON.getLong("time"));
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}
	}

	/**
	 * Matching ignores case, so "Week" gives 1; an unknown name gives -1, which
	 * validateScheduleInput rejects.
	 */
	private int periodString2Type(String periodType) {
		if (periodType.equalsIgnoreCase("day")) {
			return 2;
		} else if (periodType.equalsIgnoreCase("week")) {
			return 1;
		} else if (periodType.equalsIgnoreCase("month")) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Inverse of periodString2Type; any other number, including -1, gives an empty string.
	 */
	private String periodNum2String(int typeNum) {
		switch (typeNum) {
		case 2:
			return "day";
		case 1:
			return "week";
		case 0:
			return "month";
		default:
			return "";
		}
	}

	/**
	 * Removes each listed schedule's job and then its row. IDs with no stored schedule are
	 * skipped, and an empty or unreadable ID list fails in getScheduleIDList before anything is
	 * touched.
	 */
	public JSONObject deleteSchedule() throws DatabaseException,
			InvalidInputException, LogicException {

		ArrayList<Long> scheduleIDList = getScheduleIDList(jso);
		try {
			for (int i = 0; i < scheduleIDList.size(); i++) {
				long scheduleID = scheduleIDList.get(i);
				Schedule schedule = scheduleDAO.find(Schedule.class,
						scheduleID);
				if (null == schedule)
					continue;
				deleteScheduleFromServerScheduler(schedule);
				scheduleDAO.deleteSchedule(scheduleID);
				String msg = RL
						.get("SCHEDULE_HANDLER.INFO.DELETE_SCHEDULE_SUCCESS")
						+ schedule.getScheduleName();
				log.info(msg);
				logger.info(RL.get("SCHEDULE_HANDLER.INFO.DELETE_SCHEDULE")
						+ scheduleID);
			}

			return fillResult(getScheduleList());
		} catch (Exception e) {
			e.printStackTrace();
			String msg = RL.get("SCHEDULE_HANDLER.ERROR.ADD_SCHEDULE_FAILED");
			log.error(msg);
			throw new DatabaseException("SCHEDULE_HANDLER.SCHEDULE_DAO_ERR");
		}

	}

	/**
	 * Rebuilds the schedule from DATA the same way as addSchedule, taking scheduleID from DATA and
	 * resetting the creation date to now. It then swaps the Quartz job and merges the row.
	 */
	public JSONObject editSchedule() throws LogicException,
			InvalidInputException, DatabaseException {
		Date dateNow = new Date();
		
		// basicInfo
		Date cdate = new Date();
		Date createDate = new Date(cdate.getTime());
		JSONObject data;

		// validate
		try {
			validateScheduleInput();
			data = jso.getJSONObject("DATA");
			schedule.setCreateDate(createDate);
			schedule.setScheduleID(data.getLong("scheduleID"));
			schedule.setCreator(user.getUsername());
			schedule.setScheduleName(data
					.getString("scheduleName"));
			schedule.setIsActive(true);
			schedule.setTaskType(TaskType.fromString(data
					.getString("taskType")));

			// period,default null
			String interval = null;
			int periodType;
			JSONObject period = data.getJSONObject("period");

			if (!period.isNullObject()) {
				periodType = periodString2Type(period
						.getString("periodType"));

				String periodTimeH = period
						.getString("periodTimeH");
				String periodTimeM = period
						.getString("periodTimeM");
				schedule.setPeriodTimeH(periodTimeH);
				schedule.setPeriodTimeM(periodTimeM);

				interval = "0 " + periodTimeM + " " + periodTimeH + " ";

				switch (periodType) {
				case 0: // month
					interval += period.getString("periodDate") + " ";
					interval += "* ?"; // month, day-of-week
					schedule.setPeriodDate(period.getString("periodDate"));
					break;
				case 1: // week
					interval += "? * ";
					interval += period.getString("periodDate");
					schedule.setPeriodDate(period.getString("periodDate"));
					break;
				case 2: // day
					interval += "* * ?";
					break;
				default:
					logger.error(RL
							.get("SCHEDULE_HANDLER.ERROR.SCHEDULE_PERIOD_ERROR")
							+ period);
					break;
				}
				schedule.setCronInterval(interval);
			} else {
				periodType = -1;
			}
			schedule.setPeriod(periodType);

		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}

		// startDate endDate
		JSONObject s_date = data.getJSONObject("startDate");
		// Outside the try, so a bad date is reported by getDateFromEpoch's own
		// InvalidInputException.
		Date startDate = getDateFromEpoch(s_date);
		schedule.setStartDate(startDate);
		JSONObject e_date = data.getJSONObject("endDate");
		Date endDate = getDateFromEpoch(e_date);
		schedule.setEndDate(endDate);

		TaskType currentTaskType = schedule.getTaskType();

		// The task JSON is set only for UPGRADE, REBOOT and MANAGE; for other types this method
		// does not set it.
		if (currentTaskType.equals(TaskType.UPGRADE)) {
			schedule.setTaskJsonString(data.toString());
		}

		if (currentTaskType.equals(TaskType.REBOOT)
				|| currentTaskType.equals(TaskType.MANAGE)) {
			schedule.setTaskJsonString(data.toString());
		}

		// merge to DB
		try {
			if (!schedule.getEndDate().after(dateNow))
			{
				throw new LogicException("SCHEDULE_HANDLER.SCHEDULE_WONT_FIRE");
			}
			Schedule oldSchedule = scheduleDAO.find(Schedule.class,
					schedule.getScheduleID());
			// The old job is looked up by the stored name, so a renamed schedule still has its
			// previous job removed. It is removed after the end-date check, so a rejected edit
			// leaves the schedule and its job as they were.
			if (oldSchedule != null)
				deleteScheduleFromServerScheduler(oldSchedule);
			// The new job is registered before the merge, so a SchedulerException here becomes
			// SCHEDULE_WONT_FIRE without the merge being run.
			addScheduleToServerScheduler(schedule);
			scheduleDAO.merge(schedule);
			JSONObject result = new JSONObject();
			result.put("scheduleList", getScheduleList());
			result.put("emptyCredentialDeviceList", getEmptyCredentialDeviceList());
			String msg = RL
					.get("SCHEDULE_HANDLER.SCHEDULE_EDIT_SUCC")
					+ schedule.getScheduleName();
			log.info(msg);
			return fillResult(result);
		} catch (LogicException le) {
			throw le;
		} catch (SchedulerException se) {
			se.printStackTrace();
			throw new LogicException("SCHEDULE_HANDLER.SCHEDULE_WONT_FIRE");
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException("SCHEDULE_HANDLER.SCHEDULE_DAO_ERR");
		}
	}

	/**
	 * Removes the job of each listed schedule and clears its active flag, keeping the row so
	 * activateScheduleList can bring it back. Unknown IDs are skipped.
	 */
	public JSONObject deactivateScheduleList()
			throws DatabaseException, InvalidInputException, LogicException {
		ArrayList<Long> scheduleIDList = getScheduleIDList(jso);
		try {
			for (int i = 0; i < scheduleIDList.size(); i++) {
				long scheduleID = scheduleIDList.get(i);
				Schedule schedule = scheduleDAO.find(Schedule.class,
						scheduleID);
				if (null == schedule)
					continue;
				deleteScheduleFromServerScheduler(schedule);
				scheduleDAO.setScheduleActivity(scheduleID, false);
				String msg = RL
						.get("SCHEDULE_HANDLER.INFO.DEACTIVE_SCHEDULE_SUCCESS")
						+ schedule.getScheduleName();
				log.info(msg);
				logger.info(RL
						.get("SCHEDULE_HANDLER.INFO.DEACTIVE_SCHEDULE")
						+ scheduleID);
			}

			return fillResult(getScheduleList());
		} catch (Exception e) {
			String msg = RL
					.get("SCHEDULE_HANDLER.ERROR.DEACTIVE_SCHEDULE_FAILED");
			log.error(msg);
			e.printStackTrace();
			throw new DatabaseException("SCHEDULE_HANDLER.SCHEDULE_DAO_ERR");
		}

	}

	/**
	 * Re-registers the job of each listed schedule and sets its active flag. The loop stops with
	 * SCHEDULE_WONT_FIRE at the first schedule whose end date is not after now, and schedules
	 * earlier in the list stay activated. addScheduleToServerScheduler leaves an already
	 * registered job as it is.
	 */
	public JSONObject activateScheduleList()
			throws InvalidInputException, LogicException, DatabaseException {
		ArrayList<Long> scheduleIDList = getScheduleIDList(jso);
		try {
			for (int i = 0; i < scheduleIDList.size(); i++) {
				long scheduleID = scheduleIDList.get(i);
				Schedule schedule = scheduleDAO.find(Schedule.class,
						scheduleID);
				if (null == schedule)
					continue;
				schedule.setIsActive(true);
				
				Date dateNow = new Date();
				if (!schedule.getEndDate().after(dateNow))
				{
					throw new LogicException("SCHEDULE_HANDLER.SCHEDULE_WONT_FIRE");
				}
				
				addScheduleToServerScheduler(schedule);
				scheduleDAO.setScheduleActivity(scheduleID, true);
				String msg = RL
						.get("SCHEDULE_HANDLER.INFO.ACTIVE_SCHEDULE_SUCCESS")
						+ schedule.getScheduleName();
				log.info(msg);
				logger.info(RL
						.get("SCHEDULE_HANDLER.INFO.ACTIVE_SCHEDULE")
						+ scheduleID);
			}

			return fillResult(getScheduleList());
		} catch (LogicException le) {
			throw le;
		} catch (SchedulerException se) {
			se.printStackTrace();
			throw new LogicException("SCHEDULE_HANDLER.SCHEDULE_WONT_FIRE");
		} catch (Exception e) {
			String msg = RL
					.get("SCHEDULE_HANDLER.ERROR.ACTIVE_SCHEDULE_FAILED");
			log.error(msg);
			e.printStackTrace();
			throw new DatabaseException("SCHEDULE_HANDLER.SCHEDULE_DAO_ERR");
		}

	}

	/**
	 * Fires a stored schedule at once through runScheduleNow; no check of the active flag or end
	 * date is made here. An unknown ID gives RUN_NO_SCHEDULE, and SchedulerException passes
	 * through unwrapped.
	 */
	public JSONObject runSchedule() throws SchedulerException, LogicException,
			DatabaseException {

		JSONObject data = jso.getJSONObject("DATA");
		long scheduleID = data.getLong("scheduleID");
		try {
			Schedule schedule = scheduleDAO.find(Schedule.class,
					scheduleID);
			if (schedule == null) {
				throw new LogicException("SCHEDULE_HANDLER.RUN_NO_SCHEDULE");
			}

			ServerTaskScheduler.getInstance().runScheduleNow(schedule);
			return fillResult("Schedule started");
		} catch (SchedulerException se) {
			throw se;
		} catch (LogicException le) {
			throw le;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException("SCHEDULE_HANDLER.SCHEDULE_DAO_ERR");
		}
	}

	/**
	 * Registers a Quartz job unless one with the same key exists. The key is "job-" plus name plus
	 * ID, in group "group-" plus task type name, so name "nightly", ID 7 and REBOOT give
	 * job-nightly7 in group-REBOOT. A null Date from setSchedule is logged as an error, not
	 * thrown.
	 */
	public void addScheduleToServerScheduler(Schedule schedule)
			throws Exception {
		JobKey key = new JobKey("job-" + schedule.getScheduleName()
				+ schedule.getScheduleID(), "group-"
				+ schedule.getTaskType().name());
		if (ServerTaskScheduler.getInstance().getScheduler().checkExists(key)) {
			logger.info(key.toString()
					+ RL.get("SCHEDULE_HANDLER.INFO.ALREADY_EXIST"));
			return;
		}

		Date d = ServerTaskScheduler.getInstance().setSchedule(schedule);
		if (d == null) {
			logger.error(RL
					.get("SCHEDULE_HANDLER.ERROR.ADD_SCHEDULE_FAILED2"));
		} else {
			logger.info(RL.get("SCHEDULE_HANDLER.INFO.ADD_SCHEDULE_COMPLETE")
					+ schedule.getScheduleName());
		}
	}

	/**
	 * Builds the same key as addScheduleToServerScheduler, so it must be given the schedule with
	 * its stored name. The job is paused, then deleted; a missing job makes this a no-op.
	 */
	public void deleteScheduleFromServerScheduler(Schedule schedule)
			throws Exception {
		JobKey key = new JobKey("job-" + schedule.getScheduleName()
				+ schedule.getScheduleID(), "group-"
				+ schedule.getTaskType().name());
		if (ServerTaskScheduler.getInstance().getScheduler().checkExists(key)) {
			ServerTaskScheduler.getInstance().getScheduler().pauseJob(key);
			ServerTaskScheduler.getInstance().getScheduler().deleteJob(key);
			logger.info(RL
					.get("SCHEDULE_HANDLER.INFO.DELETE_SCHEDULE_COMPLETE")
					+ schedule.getScheduleName());
		}
	}

	/**
	 * Reads DATA.scheduleIDList as longs; unreadable input gives InvalidInputException and an
	 * empty list gives ID_LIST_EMPTY.
	 */
	private ArrayList<Long> getScheduleIDList(JSONObject jso)
			throws InvalidInputException, LogicException {
		ArrayList<Long> scheduleIDList = new ArrayList<Long>();
		try {
			JSONArray js_list = jso.getJSONObject("DATA")
					.getJSONArray("scheduleIDList");

			for (int i = 0; i < js_list.size(); i++) {
				scheduleIDList.add(js_list.getLong(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}
		if (scheduleIDList.isEmpty()) {
			throw new LogicException("SCHEDULE_HANDLER.ID_LIST_EMPTY");
		}
		return scheduleIDList;
	}

}
