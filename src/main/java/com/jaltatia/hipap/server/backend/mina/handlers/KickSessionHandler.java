/*
 * Ends the user session named by the request's session value through SessionService, and answers
 * with a fixed confirmation once kick returns.
 */
package com.jaltatia.hipap.server.backend.mina.handlers;

import com.jaltatia.hipap.server.backend.service.SessionService;

import net.sf.json.JSONObject;

public class KickSessionHandler implements BackendHandleInterface {
	JSONObject jso;
	
	public KickSessionHandler(JSONObject jso) {
		this.jso = jso;
	}
	
	@Override
	public String handle() {
		String session = jso.getString("session");
		SessionService.kick(session);
		
		return new String("Session terminated.\n");
	}
}
