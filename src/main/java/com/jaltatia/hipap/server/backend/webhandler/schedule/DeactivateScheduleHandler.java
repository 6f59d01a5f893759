/*
 * Handles a deactivate-schedule request by building a ScheduleService from the request JSON,
 * entity manager and inherited user, then returning the JSON object from its
 * deactivateScheduleList directly.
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
 * DeactivateScheduleHandler.java
 *   handle deactivating a schedule.
 */
public class DeactivateScheduleHandler extends AbstractWebHandler
{
    /**
     * Forwards all three arguments to AbstractWebHandler and stores nothing itself.
     */
    public DeactivateScheduleHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // The service is created anew on each call, so no schedule state is shared across
        // requests.
        ScheduleService scheduleService = new ScheduleService(jso, em, user);
        return scheduleService.deactivateScheduleList();
    }
}
