/*
 * Dispatch handler for schedule requests; names resolve against TaskDirection, so schedule and
 * task operations such as "DELETE_TASK" both pass through it.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.model.User;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class ScheduleHandler extends AbstractDispatchHandler {

    public ScheduleHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    @Override
    public Direction getDirection(String name) {
        return TaskDirection.valueOf(name);
    }
}
