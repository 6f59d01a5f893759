/*
 * Handles a delete-device request by giving the request JSON and entity manager to a new
 * DeviceService and returning the JSON from deleteDevice.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class DeleteDeviceHandler extends AbstractWebHandler {

	public DeleteDeviceHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// There is no try block, so failures from deleteDevice propagate unchanged to the caller.
		DeviceService deviceService = new DeviceService(jso, em);
		return deviceService.deleteDevice();
	}

}
