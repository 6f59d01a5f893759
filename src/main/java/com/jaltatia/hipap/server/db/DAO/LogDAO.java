package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.Log;
import com.jaltatia.hipap.server.db.model.LogEventType;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementations of DB access functions of the log table
 * 
 * 
 */
public class LogDAO extends AbstractEntityManager {

	Logger logger = LoggerFactory.getLogger(LogDAO.class);

	public LogDAO(EntityManager em) {
		super(em);
	}

	/**
	 * add the new log information to the DB
	 * 
	 * @param log
	 * @throws Exception
	 */
	public void addLog(Log log) throws Exception {
		super.add(log);
	}

	/**
	 * delete the log whose id is logID from the DB
	 * 
	 * @param logID
	 *            the id to specify which one to be deleted
	 * @throws Exception
	 */
	public void deleteLog(Long logID) throws Exception {
		// get one log entity by find function
		Log lfound = em.find(Log.class, logID);

		if (null == lfound) {
			// the find log entity is null, log no find return
			return;
		}
		remove(lfound);
	}

	/**
	 * delete the log in the specify period
	 * 
	 * @param from
	 * @param to
	 * @throws Exception
	 */
	public void deleteLogWithPeriod(Date from, Date to) throws Exception {
		// 使用自定义的JPQL
		Query query = em
				.createQuery("delete from Log where createDate > :from and createDate < :to");

		// TIMESTAMP keeps the time of day in the comparison. Both bounds are exclusive, so a log
		// created exactly at from or at to is kept.
		query.setParameter("from", from, TemporalType.TIMESTAMP);
		query.setParameter("to", to, TemporalType.TIMESTAMP);

		query.executeUpdate();

	}

	/**
	 * edit the existed log
	 * 
	 * @param log
	 *            the log that need to edit, new information
	 * @throws Exception
	 */
	public void editLog(Log log) throws Exception {
		// get one log entity by find function
		Log lfound = em.find(Log.class, log.getLogID());

		if (null == lfound) {
			// the find log entity is null, log no find return
			return;
		}

		// A logID with no stored row returns without calling merge.
		merge(log);
	}

	/**
	 * delete all logs in the DB
	 * 
	 * @throws Exception
	 */
	public void deleteAllLog() throws Exception {

		// Bulk delete of every log. executeUpdate needs an active transaction, which the caller
		// must already have begun.
		Query query = em.createQuery("delete from Log l");

		query.executeUpdate();

	}

	/**
	 * delete all the logs with the event type
	 * 
	 * @param type
	 * @throws Exception
	 */
	public void deleteLogs(LogEventType type) throws Exception {

		// Runs in the caller's transaction, like deleteAllLog.
		String sqlCmdString;

		// ALL means no filter, not a stored event type.
		if (type == LogEventType.ALL)
			sqlCmdString = "delete from Log l";
		else
			sqlCmdString = "delete from Log l where l.eventType='" + type
					+ "'";

		Query query = em.createQuery(sqlCmdString);

		query.executeUpdate();
	}

	/**
	 * get all the logs with event type
	 * 
	 * @return log list
	 * @throws Exception
	 */
	public List getLogList(LogEventType type) throws Exception {
		String sqlCmdString = "select l from Log l where l.eventType='"
				+ type + "'" + "order by l.createDate desc";

		logger.debug("exec the sql command: [" + sqlCmdString + "]");

		// The read runs in its own transaction, but unlike deleteLogs this leaves em open.
		EntityTransaction et = em.getTransaction();

		List logList = null;
		et.begin();

		try {
			logList = em.createQuery(sqlCmdString).getResultList();

			logger.debug(logList.size() + " log(s) found");
			et.commit();
		} catch (Exception e) {
			if (et.isActive()) {
				et.rollback();
			}
			throw e;
		}
		return logList;
	}

	/**
	 * get the latest 100 logs in the DB
	 * 
	 * @return log list
	 * @throws Exception
	 */
	public List getLogList() throws Exception {
		String sqlCmdString = "select l from Log l order by l.createDate desc";

		logger.debug("exec the sql command: [" + sqlCmdString + "]");
		List logList = null;
		// Newest first, capped at 100 rows.
		logList = em.createQuery(sqlCmdString).setMaxResults(100).getResultList();

		logger.debug(logList.size() + " log(s) found");

		return logList;
	}

	/**
	 * Same order as getLogList(), but returns every log.
	 */
	public List getLogListWithoutLimit() throws Exception {
		String sqlCmdString = "select l from Log l order by l.createDate desc";

		logger.debug("exec the sql command: [" + sqlCmdString + "]");
		List logList = null;
		logList = em.createQuery(sqlCmdString).getResultList();

		logger.debug(logList.size() + " log(s) found");

		return logList;
	}
	
	
	/**
	 * Returns the log with the earliest createDate. When several share that date, the first one in
	 * result order is used.
	 */
	public Log getFirstLog() {
		List logList = null;
		
		String sqlCmdString = "SELECT l FROM Log l where l.createDate = (select min(ll.createDate) from Log ll)";
		
		logList = em.createQuery(sqlCmdString).getResultList();	
		
		// An empty log has no first entry.
		return logList.isEmpty() ? null : (Log) logList.get(0);
	}
}
