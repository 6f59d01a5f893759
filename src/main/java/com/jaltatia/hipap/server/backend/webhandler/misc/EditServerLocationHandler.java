/*
 * Handles a server-location update by delegating to ServerConfigService.editServerLocation; the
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

public class EditServerLocationHandler extends AbstractWebHandler{

	public EditServerLocationHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// Unlike the profile handlers, this service gets only the JSON and the entity manager, so
		// no user is passed in; its result or exception goes straight back.
		ServerConfigService serverConfigService = new ServerConfigService(jso, em);
		
		return serverConfigService.editServerLocation();
		
	}

}
