/*
 * Handles a server-location read by delegating to ServerConfigService.getServerLocation; the
 * constructor only forwards the user, request JSON and entity manager to AbstractWebHandler.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import com.jaltatia.hipap.server.backend.service.ServerConfigService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class GetServerLocationHandler extends AbstractWebHandler{

	public GetServerLocationHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		
		// No user reaches the service here, only the request JSON and the entity manager, and a
		// new instance is built on every call.
		ServerConfigService serverConfigService = new ServerConfigService(jso, em);
		
		return serverConfigService.getServerLocation();
		
	}

}
