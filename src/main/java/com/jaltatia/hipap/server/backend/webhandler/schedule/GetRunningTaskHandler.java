/*
 * Returns the running-task list response by building a RunningTaskService from the request JSON
 * alone and passing back its getRunningTaskList result.
 */
package com.jaltatia.hipap.server.backend.webhandler.schedule;

import com.jaltatia.hipap.server.backend.service.RunningTaskService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

/**
 * GetRunningTaskHandler.java
 *   handle getting running task items list for task page.
 */
public class GetRunningTaskHandler extends AbstractWebHandler
{
    /**
     * Passes user, JSON and entity manager on to AbstractWebHandler unchanged.
     */
    public GetRunningTaskHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Unlike the other task handlers, this one gives the service neither the entity manager
        // nor the user, so it works only from the request JSON.
        RunningTaskService runningTaskService = new RunningTaskService(jso);
        return runningTaskService.getRunningTaskList();
    }
}
