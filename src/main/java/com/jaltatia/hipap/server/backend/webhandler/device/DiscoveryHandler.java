/*
 * Starts a discovery run and writes the response itself by overriding handle rather than
 * doService. It tags the DiscoveryService result with the request name and an OK status, then
 * sends it through returnHandler. On any exception it sends an error response and then calls
 * rollback, and the entity manager is closed on both paths.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DiscoveryService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractHandlerPlus;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.db.model.User;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Request;

public class DiscoveryHandler extends AbstractHandlerPlus {
	
	public DiscoveryHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.server.handler.AbstractHandler#handle(java.lang.String, org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		EntityManager em = getEntityManager();
		JSONObject result = new JSONObject();
		try {
			// The service gets only the request JSON; the entity manager is used here just for
			// rollback and close.
			DiscoveryService discoveryService = new DiscoveryService(jso);
            result = discoveryService.startDiscovery();

			// If jso has no REQUEST entry, json-lib's getString throws, and the catch below turns
			// that into an error response after startDiscovery has already run.
			result.put(Term.REQUEST, jso.getString(Term.REQUEST.name()));
			result.put(Term.RESPONSE, Term.OK);

			returnHandler(baseRequest, response, result.toString());
		} catch (Exception e) {
			// The error response is sent first and rollback runs after it; the finally block
			// closes em on both the success and the failure path.
			returnErrorResponse(baseRequest, request, response, e.getMessage(), jso);
			rollback(em);
		} finally {
			em.close();
		}

	}
	
}// end of class
