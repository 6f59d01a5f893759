/*
 * Returns the failed-task list response by building a TaskHandler over the request JSON and entity
 * manager and passing back its getFailedTaskList output; no user is handed on.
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
 * GetFailedTaskHandler.java
 *   handle getting failed task items list for task page.
 */
public class GetFailedTaskHandler extends AbstractWebHandler
{
    /**
     * Forwards its three arguments to AbstractWebHandler.
     */
    public GetFailedTaskHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Each call builds its own TaskHandler, so no data is carried over from earlier requests.
        TaskHandler taskHandler = new TaskHandler(jso, em);
        return taskHandler.getFailedTaskList();
    }

}
