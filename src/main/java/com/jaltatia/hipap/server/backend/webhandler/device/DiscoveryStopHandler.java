/*
 * Handles a stop-discovery request by building a DiscoveryService from the request JSON and entity
 * manager and returning the JSON from its cancelTask call.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DiscoveryService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class DiscoveryStopHandler extends AbstractWebHandler {

	public DiscoveryStopHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler
	 *           #doService(net.sf.json.JSONObject, javax.persistence.EntityManager) */
	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// A new service instance is built here too, so whatever cancelTask stops has to be found
		// through the request JSON or state outside this handler.
		DiscoveryService discoveryService = new DiscoveryService(jso, em);
		return discoveryService.cancelTask();
	}

}// end of class
