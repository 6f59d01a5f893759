/*
 * Collects the tasks in RUNNING state from the shared DeviceService.runningTaskMap and wraps that
 * list with fillResult. Keys that are null are skipped, and so are entries with no task or no task
 * name. Any exception raised while walking the map is reported as a LogicException.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.model.Task;
import com.jaltatia.hipap.server.db.model.TaskState;
import com.jaltatia.hipap.server.exception.LogicException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class RunningTaskService.
 */
public class RunningTaskService extends AbstractService {

	/** The logger. */
	Logger logger = LoggerFactory.getLogger(RunningTaskService.class);

	/**
	 * Instantiates a new running task service.
	 *
	 * @param jso
	 *            the jso
	 */
	public RunningTaskService(JSONObject jso) {
		super(jso);
	}

	/**
	 * Gets the running task list.
	 *
	 * @return the running task list
	 * @throws LogicException
	 *             the logic exception
	 */
	public JSONObject getRunningTaskList() throws LogicException {

		try {
			List<Task> taskList = new ArrayList<Task>();
			Set<String> keySet = DeviceService.runningTaskMap.keySet();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String uuid = it.next();
				if (uuid == null) {
					logger.info("task's uuid is empty");
					continue;
				}

				AbstractTaskService th = DeviceService.runningTaskMap
						.get(uuid);
				// A missing task or task name excludes the entry, so getTaskState is never called
				// on a null task.
				if ((th.getTask() == null) || (th.getTask().getTaskName() == null))
					continue;
				if (th.getTask().getTaskState().equals(TaskState.RUNNING)) {
					taskList.add(th.getTask());
				}
			}
			return this.fillResult(taskList);
		} catch (Exception e) {
			e.printStackTrace();
			throw new LogicException("TASK_HANDLER.GET_TASK_LIST_FAILED");
		}

	}

}
