/*
 * Dispatch handler for log requests that resolves an operation name to a LogDirection constant;
 * unknown names throw IllegalArgumentException from valueOf.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.model.User;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class LogHandler extends AbstractDispatchHandler {

    public LogHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }
    
    @Override
    public Direction getDirection(String name) {
        return LogDirection.valueOf(name);
    }
}
