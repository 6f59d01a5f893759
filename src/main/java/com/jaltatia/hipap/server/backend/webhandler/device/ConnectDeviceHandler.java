/*
 * Handles a connect-device request by passing the request JSON and entity manager to a new
 * DeviceService and returning the JSON from its connectDevice call unchanged.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

/**
 * This class is connect device
 */
public class ConnectDeviceHandler extends AbstractWebHandler {

	/**
	 * Constructor
	 */
	public ConnectDeviceHandler(User user, JSONObject jso, EntityManager em) {
		// All three constructor arguments go straight to AbstractWebHandler; this class keeps no
		// fields of its own.
		super(user, jso, em);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService
	 * (net.sf.json.JSONObject, javax.persistence.EntityManager)
	 */
	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// Any exception thrown by connectDevice is not caught here and leaves doService unchanged.
		DeviceService deviceService = new DeviceService(jso, em);
		return deviceService.connectDevice();
	}

}
