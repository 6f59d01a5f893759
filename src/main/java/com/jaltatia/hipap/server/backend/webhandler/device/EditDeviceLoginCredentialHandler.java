/*
 * Handles a request to change a device's login details by passing the request JSON and entity
 * manager to a new DeviceService and returning the JSON from editDeviceLoginInfo.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class EditDeviceLoginCredentialHandler extends AbstractWebHandler {

    public EditDeviceLoginCredentialHandler(User user, JSONObject jso,
            EntityManager em) {
        super(user, jso, em);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
     */
    @Override
    public JSONObject doService(JSONObject jso, EntityManager em)
            throws InvalidInputException, DatabaseException, Exception {
        // The handler neither reads nor checks the JSON itself; exceptions from
        // editDeviceLoginInfo propagate unchanged.
        DeviceService deviceService = new DeviceService(jso, em);
        return deviceService.editDeviceLoginInfo();
    }

}
