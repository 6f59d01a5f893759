/*
 * Builds the schedule list response by creating a ScheduleService with the request JSON, entity
 * manager and inherited user, then returning the JSON object from getScheduleListJso.
 */
package com.jaltatia.hipap.server.backend.webhandler.schedule;

import com.jaltatia.hipap.server.backend.service.ScheduleService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

/**
 * GetScheduleListHandler.java
 *   handle getting schedule list for schedule edit page.
 */
public class GetScheduleListHandler extends AbstractWebHandler
{
    /**
     * Delegates all three arguments to the superclass constructor.
     */
    public GetScheduleListHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // A new service is made on each call, so nothing is kept between requests; its exceptions
        // pass to the caller uncaught.
        ScheduleService scheduleService = new ScheduleService(jso, em, user);
        return scheduleService.getScheduleListJso();
    }
}
