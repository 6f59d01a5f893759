/*
 * Serves a delete-task request through a TaskHandler that is given only the request JSON and
 * entity manager, and returns its deleteTask result as the response.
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
 * DeleteTaskHandler.java
 *   handle deleting a task item in task page.
 */
public class DeleteTaskHandler extends AbstractWebHandler
{
    /**
     * Forwards user, JSON and entity manager to AbstractWebHandler.
     */
    public DeleteTaskHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Unlike the schedule handlers, this one does not pass the user on, so the task service
        // sees only the request data.
        TaskHandler taskHandler = new TaskHandler(jso, em);
        return taskHandler.deleteTask();
    }
}
