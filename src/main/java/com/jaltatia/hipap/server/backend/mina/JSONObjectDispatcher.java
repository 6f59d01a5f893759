/*
 * Runs one admin request on the server. It reads the request name from the received JSON object,
 * picks the matching handler, writes the handler's text reply back on the session, and ends the
 * process once a shutdown reply is written. Each dispatcher serves a single message.
 */
package com.jaltatia.hipap.server.backend.mina;

import com.jaltatia.hipap.server.backend.mina.handlers.CheckServerStartStatusHandler;
import com.jaltatia.hipap.server.backend.mina.handlers.KickSessionHandler;
import com.jaltatia.hipap.server.backend.mina.handlers.ListSessionHandler;
import com.jaltatia.hipap.server.backend.mina.handlers.ShutdownServerHandler;

import net.sf.json.JSONObject;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONObjectDispatcher {
	Logger logger = LoggerFactory.getLogger(this.getClass());
	IoSession session;
	JSONObject jso;
	String response;
	
	public JSONObjectDispatcher(IoSession session, JSONObject jso) {
		this.session = session;
		this.jso = jso;
	}
	
	public void dispatch() {
		// The name is compared with the enum constant names, so it must match exactly, e.g.
		// LIST_USER.
		String request = jso.getString("request");
		
		if (request.equals(BackendRequest.LIST_USER.name())) {
			ListSessionHandler lsh = new ListSessionHandler(jso);
			response = lsh.handle();
		}
		
		if (request.equals(BackendRequest.KICK_USER.name())) {
			KickSessionHandler ksh = new KickSessionHandler(jso);
			response = ksh.handle();
		}
		
		if (request.equals(BackendRequest.START_STATUS.name())) {
			CheckServerStartStatusHandler csss = new CheckServerStartStatusHandler(jso);
			response = csss.handle();
		}
		
		if (request.equals(BackendRequest.SHUTDOWN.name())) {
			ShutdownServerHandler sh = new ShutdownServerHandler(jso);
			response = sh.handle();
		}
		
		// The reply goes out as a String object through the session's codec.
		WriteFuture written = session.write(response);
		
		if (request.equals(BackendRequest.SHUTDOWN.name())) {
			// the answer is sent before the process ends
			written.awaitUninterruptibly();
			System.exit(0);
		}
	}
	
    /**
     * Prints a sample request object, showing how a LIST_USER request looks as JSON.
     */
    public static void main(String[] args) {
    	System.out.println(BackendRequest.LIST_USER);
    	
    	JSONObject jso = new JSONObject();
    	jso.put("request", BackendRequest.LIST_USER);
    	
    	System.out.println(jso.toString());
    }
}
