/*
 * Serves task-list and task-deletion requests by reading tasks through a TaskDAO built on the
 * given EntityManager and passing the lists to fillResult for the reply. Each DAO failure is
 * printed and rethrown as a DatabaseException carrying the key "TASK_HANDLER.TASK_DAO_ERR".
 * Deletion reads the IDs from the request JSON first, then deletes and logs each task, and replies
 * with the refreshed ended-task list.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.DAO.TaskDAO;
import com.jaltatia.hipap.server.db.model.Task;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskHandler extends AbstractService {
    Logger logger = LoggerFactory.getLogger(TaskHandler.class);
    private Task task;
    private TaskDAO taskDAO;
    private LogService log;
    private EntityManager em;

    @SuppressWarnings("unused")
    private static final int NUM_IN_ONE_PAGE = 50;

    public TaskHandler(JSONObject jso, EntityManager em) {
        super(jso);
        this.em = em;
        this.task = new Task();
        this.taskDAO = new TaskDAO(em);
        this.log = new LogService();
    }

    /**
     * Also used by deleteTask to build its reply after deleting, so both paths turn any DAO
     * exception into the same DatabaseException.
     */
    public List<Task> getEndedTaskListRaw() throws DatabaseException {
        try {
            return taskDAO.getEndedTaskList();
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException("TASK_HANDLER.TASK_DAO_ERR");
        }
    }

    public JSONObject getEndedTaskList() throws DatabaseException {
        return fillResult(getEndedTaskListRaw());
    }

    /**
     * The try also covers fillResult, so a failure while building the reply is reported as a DAO
     * error too.
     */
    public JSONObject getCompletedTaskList() throws DatabaseException {
        List<Task> ctaskList = null;
        try {
            ctaskList = taskDAO.getCompletedTaskList();
            return fillResult(ctaskList);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException("TASK_HANDLER.TASK_DAO_ERR");
        }
    }

    public JSONObject getFailedTaskList() throws DatabaseException {
        try {
            // The failed list comes from getOtherTaskList, not from a query named for failures.
            List<Task> ftaskList = taskDAO.getOtherTaskList();
            return fillResult(ftaskList);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException("TASK_HANDLER.TASK_DAO_ERR");
        }
    }

    public JSONObject deleteTask() throws InvalidInputException, LogicException, DatabaseException {
        // Parsed before the try, so InvalidInputException and LogicException from bad or empty
        // input reach the caller unwrapped rather than as DatabaseException.
        ArrayList<Long> taskIDList = getTaskIDList(jso);
        try {
            for (int i = 0; i < taskIDList.size(); i++) {
                Task t = taskDAO.find(Task.class, taskIDList.get(i));
                // IDs with no matching task are skipped without error.
                if (t != null) {
                    taskDAO.deleteTask(taskIDList.get(i));
                    // The task name is read before deletion; the message goes both to LogService
                    // and to the class logger.
                    String msg = RL.get("TASK_HANDLER.INFO.DELETE_TASK_SUCC") + t.getTaskName();
                    log.info(msg);
                    logger.info(msg);
                }
            }
            return fillResult(getEndedTaskListRaw());
        } catch (Exception e) {
            String msg	=	RL.get("TASK_HANDLER.ERROR.DELETE_TASK_DB_ERROR");
            log.error(msg);            
            e.printStackTrace();
            throw new DatabaseException("TASK_HANDLER.TASK_DAO_ERR");
        }  
    }

    private ArrayList<Long> getTaskIDList(JSONObject jso) throws InvalidInputException, LogicException {
        ArrayList<Long> taskIDList = new ArrayList<Long>();
        try {
            // Expects a body such as {"DATA":{"taskIDList":[3,7]}}, which yields [3, 7] as Longs;
            // a missing key or a non-numeric entry becomes InvalidInputException.
            JSONArray js_list = jso.getJSONObject("DATA").getJSONArray("taskIDList");
            for (int i = 0; i < js_list.size(); i++) {
                taskIDList.add(js_list.getLong(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidInputException();
        }
        // A present but empty array passes parsing, so emptiness is checked on its own and
        // reported as LogicException.
        if (taskIDList.isEmpty()) {
            throw new LogicException(RL.get("TASK_HANDLER.ID_LIST_EMPTY"));
        }
        return taskIDList;
    }

}
