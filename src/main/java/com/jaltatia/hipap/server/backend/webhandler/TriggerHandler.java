/*
 * Dispatch handler for trigger requests; getDirection resolves names such as "ADD_RULE" to
 * TriggerDirection constants, throwing IllegalArgumentException from valueOf on unknown names.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.model.User;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class TriggerHandler extends AbstractDispatchHandler {

    public TriggerHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }
    @Override
    public Direction getDirection(String name) {
        return TriggerDirection.valueOf(name);
    }
}
