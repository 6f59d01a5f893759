/*
 * Handles logout by delegating to UserService.logout; the constructor only forwards the user,
 * request JSON and entity manager to AbstractWebHandler.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import com.jaltatia.hipap.server.backend.service.UserService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class LogoutHandler extends AbstractWebHandler{

	public LogoutHandler(User user, JSONObject jso, EntityManager em) 		{
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException, Exception
	{
		// this.user is given to a new UserService together with the doService arguments on each
		// call.
		UserService userService = new UserService(jso, em, this.user);
		return userService.logout();
	}
}
