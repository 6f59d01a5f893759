/*
 * Handles a device-location edit by handing the request JSON and entity manager to a new
 * DeviceService and returning the JSON from its editDeviceLocation call.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class EditDeviceLocationHandler extends AbstractWebHandler {

    public EditDeviceLocationHandler(User user, JSONObject jso,
            EntityManager em) {
        super(user, jso, em);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
     */
    @Override
    public JSONObject doService(JSONObject jso, EntityManager em)
            throws InvalidInputException, DatabaseException, Exception {
        // Only the doService arguments reach the service; the inherited user is not passed, and
        // exceptions propagate unchanged.
        DeviceService deviceService = new DeviceService(jso, em);
        return deviceService.editDeviceLocation();
    }

}
