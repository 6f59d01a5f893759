/*
 * Handles a log request by returning LogService.getLogListJso; the constructor only forwards the
 * user, request JSON and entity manager to AbstractWebHandler.
 */
package com.jaltatia.hipap.server.backend.webhandler.log;

import com.jaltatia.hipap.server.backend.service.LogService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class GetLogListHandler extends AbstractWebHandler{


	
	public GetLogListHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException, Exception {
		// The service is created per call from the doService arguments and the inherited user
		// field, so each request gets its own instance.
		LogService logService = new LogService(jso, em, user);
		return logService.getLogListJso();
	}

}
