/*
 * Produces the completed-task list response by creating a TaskHandler over the request JSON and
 * entity manager and returning what getCompletedTaskList builds; the user is not passed to it.
 */
package com.jaltatia.hipap.server.backend.webhandler.schedule;

import com.jaltatia.hipap.server.backend.service.TaskHandler;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

/**
 * GetCompletedTaskHandler.java
 *   handle getting completed task items list for task page.
 */
public class GetCompletedTaskHandler extends AbstractWebHandler
{
    /**
     * Hands user, JSON and entity manager to AbstractWebHandler without change.
     */
    public GetCompletedTaskHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // A new TaskHandler is made on each call, so no list state is reused between requests.
        TaskHandler taskHandler = new TaskHandler(jso, em);
        return taskHandler.getCompletedTaskList();
    }
}
