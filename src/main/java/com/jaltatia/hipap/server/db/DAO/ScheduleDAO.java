package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.Schedule;

import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementations of the DB access functions of the Schedule Table
 * 
 * 
 */
public class ScheduleDAO extends AbstractEntityManager {

	Logger logger = LoggerFactory.getLogger(ScheduleDAO.class);

	public ScheduleDAO(EntityManager em) {
		super(em);
	}

	/**
	 * delete the schedule with ID scheduleID
	 * 
	 * @param scheduleID
	 * @throws Exception
	 */
	public void deleteSchedule(Long scheduleID) throws Exception {

		// An unknown ID returns without change.
		Schedule sfound = em.find(Schedule.class, scheduleID);

		if (null == sfound) {
			return;
		}
		remove(sfound);
	}

	/**
	 * set the schedule active
	 * 
	 * @param scheduleID
	 * @param isActive
	 * @throws Exception
	 */
	public void setScheduleActivity(Long scheduleID, boolean isActive)
			throws Exception {

		// The flag is set on the instance returned by find before merge. An unknown ID changes
		// nothing.
		Schedule sfound = em.find(Schedule.class, scheduleID);

		if (null == sfound) {
			return;
		}

		sfound.setIsActive(isActive);
		merge(sfound);

	}

	/**
	 * edit the schedule information
	 * 
	 * @param schedule
	 * @throws Exception
	 */
	public void editSchedule(Schedule schedule) throws Exception {

		// Returns without calling merge when no schedule has this ID, so only existing schedules
		// are edited.
		Schedule sfound = em.find(Schedule.class, schedule.getScheduleID());

		if (null == sfound) {
			return;
		}

		merge(schedule);

	}

	/**
	 * get the schedule list
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Schedule> getScheduleList() throws Exception {
		List<Schedule> scheduleList = null;

		// Returns every schedule, in no set order.
		scheduleList = em.createQuery("select s from Schedule s ")
				.getResultList();
		logger.debug(scheduleList.size() + " schedule(s) found");

		return scheduleList;
	}
}
