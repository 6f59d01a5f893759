/*
 * Produces the ended-task list response by building a TaskHandler from the request JSON and entity
 * manager, without the user, and returning its getEndedTaskList result as is.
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
 * GetEndedTaskHandler.java
 *   handle getting ended task items list for task page.
 */
public class GetEndedTaskHandler extends AbstractWebHandler
{
    /**
     * Delegates straight to the superclass constructor.
     */
    public GetEndedTaskHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Exceptions thrown while building the list are not caught here and reach the caller.
        TaskHandler taskHandler = new TaskHandler(jso, em);
        return taskHandler.getEndedTaskList();
    }
}
