/*
 * Handles a delete-user request by passing the request JSON and entity manager to a new
 * UserService and returning the JSON from its deleteUser call unchanged.
 */
package com.jaltatia.hipap.server.backend.webhandler.account;

import com.jaltatia.hipap.server.backend.service.UserService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class DeleteUserHandler extends AbstractWebHandler {

    /**
     * Passes the user, request JSON and entity manager unchanged to AbstractWebHandler; this class
     * keeps no fields of its own.
     */
    public DeleteUserHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
	 */
	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// There is no try block here, so any exception from deleteUser propagates to the caller of
		// doService.
		UserService userService = new UserService(jso, em);
		return userService.deleteUser();
	}
}
