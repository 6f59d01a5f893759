/*
 * Handles login without any credential check. It reads the DATA object from the JSON body, adds
 * the client's address and port, and calls UserService.login inside a transaction that it opens
 * and closes itself.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import com.jaltatia.hipap.server.backend.service.UserService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractHandlerPlus;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Request;

public class LoginHandler extends AbstractHandlerPlus{

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		EntityManager em = getEntityManager();
		// The transaction is begun before the try so that the finally block can commit or skip it
		// on every path.
		em.getTransaction().begin();
		
		JSONObject result = new JSONObject();
		JSONObject jso = new JSONObject();

		try
		{
			jso = getRequestJSON(request).getJSONObject("DATA");

			// Remote address and port go into the same object the service reads, so login sees
			// them alongside the submitted fields.
			jso.put("userIP", request.getRemoteAddr());
			jso.put("userPort", request.getRemotePort());
			
			UserService userService = new UserService(jso, em);
			result = userService.login();
			
			returnHandler(baseRequest, response, result.toString());
			
			//don't need to rollback
	
		}
		catch (InvalidInputException iie)
		{
			iie.printStackTrace();
			returnBadRequest(baseRequest, response);
			rollback(em);
			return;
		}
		catch (DatabaseException de){
			returnErrorResponse(baseRequest, request, response, de.getMessage(), jso);
			rollback(em);
			return;
		}
		catch (LogicException le){
			returnErrorResponse(baseRequest, request, response, le.getMessage(), jso);
			rollback(em);
			return;
		}
		catch (Exception e)
		{
			// Any other failure is reported with the fixed USER_HANDLER.LOGIN_ERROR key instead of
			// its own message.
			returnErrorResponse(baseRequest, request, response, "USER_HANDLER.LOGIN_ERROR", jso);
			rollback(em);
			return;
		}
		finally
		{
			// On success the transaction is still active and commits here; the catch paths call
			// rollback first, so after them the commit runs only if the transaction is still
			// active.
			if (em.getTransaction().isActive())
			{
				em.getTransaction().commit();
			}
			em.close();
		}
		
	}
}
