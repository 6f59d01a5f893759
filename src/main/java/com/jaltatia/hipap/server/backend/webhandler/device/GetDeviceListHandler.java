/*
 * Answers a device-list request by building a DeviceService from the request JSON and entity
 * manager and returning the JSON from getDeviceList as is.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class GetDeviceListHandler extends AbstractWebHandler {

	public GetDeviceListHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler
	 *           #doService(net.sf.json.JSONObject, javax.persistence.EntityManager) */
	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// No filtering or paging is done here; whatever the request JSON carries is left for
		// DeviceService to interpret.
		DeviceService deviceService = new DeviceService(jso, em);
		return deviceService.getDeviceList();
	}

}// end of class
