/*
 * Handles an event check request by creating an EventService from the request JSON and entity
 * manager and returning the object built by checkEvent; the user is not passed on.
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
 * CheckEventHandler.java
 *   handle checking events in view->event page.
 */
public class CheckEventHandler extends AbstractWebHandler
{
    /**
     * Hands all three arguments to the superclass constructor.
     */
    public CheckEventHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Exceptions from checkEvent are not caught here and reach the caller.
        EventService eventService = new EventService(jso, em);
        return eventService.checkEvent();
    }
}
