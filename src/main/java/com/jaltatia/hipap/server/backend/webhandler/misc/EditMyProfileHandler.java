/*
 * Handles a profile update by delegating to UserService.editMyProfile; the constructor just
 * forwards the user, request JSON and entity manager to AbstractWebHandler.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import com.jaltatia.hipap.server.backend.service.UserService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class EditMyProfileHandler extends AbstractWebHandler{

	public EditMyProfileHandler(User user, JSONObject jso, EntityManager em) 		{
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException, Exception
	{
		// The service receives this.user alongside the request JSON and entity manager, and a new
		// instance is created on every call.
		UserService userService = new UserService(jso, em, this.user);
		return userService.editMyProfile();
	}

}
