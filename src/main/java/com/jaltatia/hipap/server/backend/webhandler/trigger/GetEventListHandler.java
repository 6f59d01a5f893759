/*
 * Produces the event list response by creating an EventService with the request JSON and entity
 * manager and returning the JSON object from getEventListJso; no user is given to it.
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
 * GetEventListHandler.java
 *   handle getting event list in view->event page.
 */
public class GetEventListHandler extends AbstractWebHandler
{
    /**
     * Forwards user, JSON and entity manager unchanged to the superclass.
     */
    public GetEventListHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // A new EventService is made on each call, so no state is kept between requests.
        EventService eventService = new EventService(jso, em);
        return eventService.getEventListJso();
    }
}
