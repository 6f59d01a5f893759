/*
 * Handles an edit-device request by handing the request JSON and entity manager to a new
 * DeviceService and returning the JSON built by its editDevice call.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class EditDeviceHandler extends AbstractWebHandler {

    public EditDeviceHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
     */
    @Override
    public JSONObject doService(JSONObject jso, EntityManager em)
            throws InvalidInputException, DatabaseException, Exception {
        // The handler adds no validation of its own; any exception from editDevice propagates
        // unchanged out of doService.
        DeviceService deviceService = new DeviceService(jso, em);
        return deviceService.editDevice();
    }

}
