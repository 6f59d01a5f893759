/*
 * Answers a request for a device's wireless configuration by building a DeviceService from the
 * request JSON and entity manager and returning the JSON from getDeviceWirelessCfg.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class GetDeviceWirelessCfgHandler extends AbstractWebHandler {

	/**
	 * Constructor
	 */
	public GetDeviceWirelessCfgHandler(User user, JSONObject jso,
			EntityManager em) {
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
		// There is no try block, so any exception from the service propagates unchanged out of
		// doService.
		DeviceService deviceService = new DeviceService(jso, em);
		return deviceService.getDeviceWirelessCfg();
	}

}
