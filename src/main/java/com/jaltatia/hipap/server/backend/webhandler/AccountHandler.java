/*
 * Dispatches account requests by resolving the request name among the AccountDirection constants.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.model.User;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class AccountHandler extends AbstractDispatchHandler {

    public AccountHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    /**
     * Throws IllegalArgumentException for names outside AccountDirection, which the dispatcher
     * turns into 400.
     */
    @Override
    public Direction getDirection(String name) {
        return AccountDirection.valueOf(name);
    }

}
