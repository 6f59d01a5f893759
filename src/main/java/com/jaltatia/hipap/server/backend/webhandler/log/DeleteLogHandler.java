/*
 * Handles a log request by delegating to LogService.deleteLog; the constructor only forwards the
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

public class DeleteLogHandler extends AbstractWebHandler{

	
	public DeleteLogHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException, Exception {
		// A new LogService is created per call from the doService arguments and the inherited user
		// field; whatever deleteLog returns or throws passes straight back to the caller.
		LogService logService = new LogService(jso, em, user);
		return logService.deleteLog();
	}
	

}
