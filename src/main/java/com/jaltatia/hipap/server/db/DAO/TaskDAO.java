package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.Task;
import com.jaltatia.hipap.server.db.model.TaskState;
import com.jaltatia.hipap.server.db.model.TaskType;

import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation of TaskDAO used to access task information
 * 
 * 
 */
public class TaskDAO extends AbstractEntityManager {

	Logger logger = LoggerFactory.getLogger(TaskDAO.class);

	/**
	 * Page size for the paged lists. Their index argument is a row offset, not a page number, so
	 * the third page starts at index 100.
	 */
	private static final int NUM_IN_ONE_PAGE = 50;

	public TaskDAO(EntityManager em) {
		super(em);
	}

	/**
	 * delete the task that will be deleted from DB.
	 * 
	 * @param taskID
	 * @throws Exception
	 */
	public void deleteTask(Long taskID) throws Exception {

		// An unknown ID returns without change.
		Task tfound = em.find(Task.class, taskID);
		if (null == tfound) {
			return;
		}
		remove(tfound);
	}

	/**
	 * edit task that will be edited in the DB
	 * 
	 * @param task
	 * @throws Exception
	 */
	public void editTask(Task task) throws Exception {

		// Returns without calling merge when no task has this ID, so only existing tasks are
		// edited.
		Task tfound = em.find(Task.class, task.getTaskID());
		if (null == tfound) {
			return;
		}
		merge(task);
	}

	/**
	 * get all the task from DB
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Task> getTaskList() throws Exception {
		List<Task> taskList = null;

		taskList = em.createQuery("select t from Task t ").getResultList();
		logger.debug(taskList.size() + " task(s) found");

		return taskList;
	}

	/**
	 * get one page of completed tasks from DB
	 * 
	 * @param index
	 *            position of the first task of the page
	 * @return the task list in the page
	 * @throws Exception 
	 */
	public List<Task> getCompletedTaskList(int index) throws Exception  {
		String sqlCmdString =
				"select t from Task t where t.taskState = 'COMPLETED' order by t.createDate desc";

		logger.debug("exec the sql command: [" + sqlCmdString + "]");

		List<Task> taskList = null;

		// setFirstResult skips index rows before taking up to 50. For example, index 100 returns
		// rows 101 to 150 of the newest-first order.
		taskList = em.createQuery(sqlCmdString).setMaxResults(NUM_IN_ONE_PAGE)
				.setFirstResult(index).getResultList();

		logger.debug(taskList.size() + " task(s) found");

		return taskList;
	}
	
	
	/**
	 * Returns every task regardless of state, newest first, with no page limit.
	 */
	public List<Task> getEndedTaskList() throws Exception{
		String sqlCmdString = "select t from Task t order by t.createDate desc";
		
		logger.debug("exec the sql command: [" + sqlCmdString + "]");
		
		List<Task> taskList = null;
		taskList = em.createQuery(sqlCmdString).getResultList();
		logger.debug(taskList.size() + "task(s) found");
		
		return taskList;
	}
	
	/**
	 * get all completed task
	 * @return
	 * @throws Exception
	 */
	public List<Task> getCompletedTaskList() throws Exception {
		String sqlCmdString =
				"select t from Task t where t.taskState = 'COMPLETED' order by t.createDate desc";

		logger.debug("exec the sql command: [" + sqlCmdString + "]");

		List<Task> taskList = null;

		// Same filter and order as the paged version, but with no limit.
		taskList = em.createQuery(sqlCmdString).getResultList();

		logger.debug(taskList.size() + "task(s) found");

		return taskList;
	}

	/**
	 * get one page of the tasks that have not completed.
	 * 
	 * @param index
	 *            position of the first task of the page
	 * @return the task list not completed in the page
	 * @throws Exception 
	 */
	public List<Task> getOtherTaskList(int index) throws Exception {
		String sqlCmdString =
				"select t from Task t where t.taskState <> 'COMPLETED'order by t.createDate desc";

		logger.debug("exec the sql command: [" + sqlCmdString + "]");

		List<Task> taskList = null;

		// Tasks in any state other than COMPLETED, with the same order and paging as
		// getCompletedTaskList(int). A task whose taskState is null matches neither this query nor
		// the COMPLETED one.
		taskList = em.createQuery(sqlCmdString).setMaxResults(NUM_IN_ONE_PAGE)
				.setFirstResult(index).getResultList();

		logger.debug(taskList.size() + " task(s) found");

		return taskList;
	}

	/**
	 * get all not completed task
	 * @return
	 * @throws Exception
	 */
	public List<Task> getOtherTaskList() throws Exception {
		String sqlCmdString =
				"select t from Task t where t.taskState <> 'COMPLETED'order by t.createDate desc";

		logger.debug("exec the sql command: [" + sqlCmdString + "]");

		List<Task> taskList = null;

		// Same filter and order as the paged version, but with no limit.
		taskList = em.createQuery(sqlCmdString).getResultList();

		logger.debug(taskList.size() + " task(s) found");

		return taskList;
	}
	
	/**
	 * get task list with task state
	 * 
	 * @param taskState
	 * @return task list
	 * @throws Exception
	 */
	public List<Task> getTaskList(TaskState taskState) throws Exception {
		List<Task> taskList = null;

		// The state is compared by its toString text. A null taskState throws NullPointerException
		// before any query runs.
		taskList = em.createQuery(
				"select t from Task t where taskState = '"
						+ taskState.toString() + "'").getResultList();

		logger.debug(taskList.size() + " task(s) found");

		return taskList;

	}

	/**
	 * get task list with task type
	 * 
	 * @param taskType
	 * @return
	 * @throws Exception
	 */
	public List<Task> getTaskList(TaskType taskType) throws Exception {
		List<Task> taskList = null;

		// The type is compared by its toString text. A null taskType throws NullPointerException
		// before any query runs.
		taskList = em.createQuery(
				"select t from Task t where taskType = '"
						+ taskType.toString() + "'").getResultList();
		logger.debug(taskList.size() + " task(s) found");

		return taskList;
	}

	/**
	 * get the count of the tasks with the given state in the DB
	 * 
	 * @param taskState
	 * @return
	 */
	public long getTaskListCount(String taskState) {

		long count = 0L;

		// COUNT yields a Long, which is unboxed here. The state string is compared exactly as
		// given, so it must match the stored text, for example COMPLETED.
		count = (Long) em
				.createQuery(
						"select COUNT( t.taskID ) from Task t where t.taskState = '"
								+ taskState + "'").getSingleResult();

		return count;
	}

	/**
	 * get the count of all the task in DB
	 * 
	 * @return
	 */
	public long getTaskListCount() {

		long count = 0L;

		// Counts every task regardless of state.
		count = (Long) em
				.createQuery("select COUNT( t.taskID ) from Task t")
				.getSingleResult();

		return count;
	}
}
