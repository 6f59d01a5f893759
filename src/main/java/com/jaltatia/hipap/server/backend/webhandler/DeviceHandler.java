/*
 * Dispatches device requests by resolving the request name among the DeviceDirection constants.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.model.User;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class DeviceHandler extends AbstractDispatchHandler {

    public DeviceHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    /**
     * Throws IllegalArgumentException for names outside DeviceDirection, which the dispatcher
     * turns into 400.
     */
    @Override
    public Direction getDirection(String name) {
        return DeviceDirection.valueOf(name);
    }
    
}
