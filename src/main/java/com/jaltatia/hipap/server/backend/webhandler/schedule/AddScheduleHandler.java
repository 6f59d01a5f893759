/*
 * Answers an add-schedule request by building a ScheduleService over the request JSON, entity
 * manager and inherited user, then returning whatever addSchedule builds.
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
 * AddScheduleHandler.java
 *   handle adding a new schedule.
 */
public class AddScheduleHandler extends AbstractWebHandler
{
    /**
     * Passes user, JSON and entity manager unchanged to the superclass constructor.
     */
    public AddScheduleHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Exceptions from the service are not caught here and reach the caller as thrown.
        ScheduleService scheduleService = new ScheduleService(jso, em, user);
        return scheduleService.addSchedule();
    }
}
