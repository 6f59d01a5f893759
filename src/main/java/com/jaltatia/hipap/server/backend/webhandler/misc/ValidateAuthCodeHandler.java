/*
 * Takes an authorization code from the request and passes it to Gmail.requestToken. It then hands
 * that result to MailService.setGmailConfig and returns what setGmailConfig produces.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import com.jaltatia.hipap.server.backend.service.MailService;
import com.jaltatia.hipap.server.backend.trigger.Gmail;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class ValidateAuthCodeHandler extends AbstractWebHandler{

	public ValidateAuthCodeHandler(User user, JSONObject jso, EntityManager em)
	{
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException, Exception
	{
		String code = null;
		
		try
		{
			// The code sits at DATA.authCode in the request JSON; if DATA or authCode is absent,
			// the lookup throws and is rethrown as InvalidInputException.
			code = jso.getJSONObject("DATA").getString("authCode");
		}catch (Exception e){
			e.printStackTrace();
			throw new InvalidInputException();
		}
		
		MailService mailService = new MailService(jso, em);
		
		Gmail gmail = new Gmail();
		
		return mailService.setGmailConfig(gmail.requestToken(code));
	}
}
