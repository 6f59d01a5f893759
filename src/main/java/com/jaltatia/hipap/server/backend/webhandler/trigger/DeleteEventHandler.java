/*
 * Serves an event delete request by creating an EventService over the request JSON and entity
 * manager, without the user, and returning what deleteEvent produces.
 */
package com.jaltatia.hipap.server.backend.webhandler.trigger;

import com.jaltatia.hipap.server.backend.service.EventService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

/**
 * DeleteEventHandler.java
 *   handle deleting  event items for view->event page.
 */
public class DeleteEventHandler extends AbstractWebHandler
{
    /**
     * Passes its three arguments on to AbstractWebHandler.
     */
    public DeleteEventHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Nothing is caught here, so any failure in deleteEvent reaches the caller.
        EventService eventService = new EventService(jso, em);
        return eventService.deleteEvent();
    }
}
