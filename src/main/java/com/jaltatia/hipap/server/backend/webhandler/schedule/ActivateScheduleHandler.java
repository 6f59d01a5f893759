/*
 * Turns an activate-schedule request into a response by building a ScheduleService from the
 * request JSON, entity manager and inherited user field, then returning the result of its
 * activateScheduleList call.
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
 * ActivateScheduleHandler.java
 *   handle activating the existing schedule.
 */
public class ActivateScheduleHandler extends AbstractWebHandler
{
    /**
     * Only forwards its three arguments to AbstractWebHandler; the class holds no fields of its
     * own.
     */
    public ActivateScheduleHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // A fresh service is built on each call, so no state is kept between requests.
        ScheduleService scheduleService = new ScheduleService(jso, em, user);
        return scheduleService.activateScheduleList();
    }
}
