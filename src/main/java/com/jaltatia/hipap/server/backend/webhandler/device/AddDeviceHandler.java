/*
 * Handles an add-device request by building a DeviceService from the request JSON and entity
 * manager and returning the JSON result of its addDevice call as is.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class AddDeviceHandler extends AbstractWebHandler {

    public AddDeviceHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler
     *           #doService(net.sf.json.JSONObject, javax.persistence.EntityManager) */
    @Override
    public JSONObject doService(JSONObject jso, EntityManager em)
            throws InvalidInputException, DatabaseException, Exception {
        // The service is created on each call from the doService arguments, and exceptions from
        // addDevice propagate to the caller.
        DeviceService deviceService = new DeviceService(jso, em);
        return deviceService.addDevice();
    }
}
