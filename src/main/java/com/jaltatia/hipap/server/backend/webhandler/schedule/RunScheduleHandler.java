/*
 * Serves a run-schedule request by giving the request JSON, entity manager and inherited user to a
 * new ScheduleService, then returning what its runSchedule call yields.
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
 * RunScheduleHandler.java
 *   handle running the existing schedule.
 */
public class RunScheduleHandler extends AbstractWebHandler
{
    /**
     * Forwards user, JSON and entity manager to AbstractWebHandler; no fields are kept here.
     */
    public RunScheduleHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Any exception from runSchedule is not caught and reaches the caller.
        ScheduleService scheduleService = new ScheduleService(jso, em, user);
        return scheduleService.runSchedule();
    }
}
