/*
 * Dispatches firmware requests by resolving the request name among the FirmwareDirection
 * constants.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.model.User;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class FirmwareHandler extends AbstractDispatchHandler {

    
    public FirmwareHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    /**
     * Throws IllegalArgumentException for names outside FirmwareDirection, which the dispatcher
     * turns into 400.
     */
    @Override
    public Direction getDirection(String name) {
        return FirmwareDirection.valueOf(name);
    }

}
