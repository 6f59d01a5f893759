/*
 * Answers a heartbeat request with an empty JSON object and touches neither services nor the
 * entity manager.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class HeartBeatHandler extends AbstractWebHandler{

	public HeartBeatHandler(User user, JSONObject jso, EntityManager em) {
		
		super(user, jso, em);

	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException, Exception {
		// Nothing is read from jso or em, so the result is the same for every request.
		return new JSONObject();
	}

}
