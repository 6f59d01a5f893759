/*
 * Returns the mail configuration by delegating to MailService.getMailConfig; the constructor only
 * forwards the user, request JSON and entity manager to AbstractWebHandler.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import com.jaltatia.hipap.server.backend.service.MailService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class GetMailConfigHandler extends AbstractWebHandler{

	public GetMailConfigHandler(User user, JSONObject jso, EntityManager em) 		{
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException, Exception
	{
		// MailService is built per call from the request JSON and entity manager alone; the user
		// field is not passed to it.
		MailService mailService = new MailService(jso, em);
		return mailService.getMailConfig();
	}
}
