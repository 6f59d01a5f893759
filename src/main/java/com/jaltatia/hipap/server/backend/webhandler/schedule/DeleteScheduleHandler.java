/*
 * Serves a delete-schedule request by handing the request JSON, entity manager and inherited user
 * to a new ScheduleService, then returning its deleteSchedule result unchanged.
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
 * DeleteScheduleHandler.java
 *   handle deleting a schedule.
 */
public class DeleteScheduleHandler extends AbstractWebHandler
{
    /**
     * Only delegates to the superclass constructor with the same three values.
     */
    public DeleteScheduleHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Nothing is caught here, so a failed delete reaches the caller as the exception the
        // service throws.
        ScheduleService scheduleService = new ScheduleService(jso, em, user);
        return scheduleService.deleteSchedule();
    }
}
