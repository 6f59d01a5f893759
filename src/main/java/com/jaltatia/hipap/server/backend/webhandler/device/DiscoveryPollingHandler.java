/*
 * Answers a discovery polling request by building a DiscoveryService from the request JSON and
 * entity manager and returning the JSON from pollDiscovery unchanged.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DiscoveryService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class DiscoveryPollingHandler extends AbstractWebHandler {
	
	public DiscoveryPollingHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
	 */
	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// DiscoveryHandler builds its service from the request JSON alone, but this one also
		// passes the entity manager; exceptions propagate unchanged.
		DiscoveryService discoveryService = new DiscoveryService(jso, em);
		return discoveryService.pollDiscovery();
	}
	
}// end of class
