/*
 * Answers an edit-schedule request by building a ScheduleService from the request JSON, entity
 * manager and inherited user, then returning the object its editSchedule produces.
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
 * EditScheduleHandler.java
 *    handle editing the existing schedule.
 */
public class EditScheduleHandler extends AbstractWebHandler
{
    /**
     * Passes all three arguments unchanged to the superclass; this class has no fields.
     */
    public EditScheduleHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // One service instance is made per call and discarded afterwards.
        ScheduleService scheduleService = new ScheduleService(jso, em, user);
        return scheduleService.editSchedule();
    }
}
