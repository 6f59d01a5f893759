/*
 * Receives decoded objects from admin clients and passes each JSONObject to a new
 * JSONObjectDispatcher. A session is closed on any error or once it goes idle.
 */
package com.jaltatia.hipap.server.backend.mina;

import net.sf.json.JSONObject;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaServerHandler extends IoHandlerAdapter {
	Logger logger = LoggerFactory.getLogger(this.getClass());
	
    @Override 
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception { 
    	cause.printStackTrace();
        // Closes at once, without flushing pending writes.
        session.close(true); 
    } 

    @Override 
    public void messageReceived(IoSession session, Object message) throws Exception { 
     	System.out.println("Message received"); 
    	System.out.println(message);
    	
    	// Messages of any other type are printed and dropped without a reply.
    	if (message instanceof JSONObject) {
    		JSONObjectDispatcher jod = new JSONObjectDispatcher(session, (JSONObject) message);
    		jod.dispatch();
    	}
    } 

    @Override 
    public void sessionCreated(IoSession session) throws Exception { 
    	System.out.println("Server: Session created..."); 
        // Flags the session with the SslFilter notification key.
        session.setAttribute(SslFilter.USE_NOTIFICATION); 
    } 

    @Override 
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception { 
    	System.out.println("Server: Session idle..."); 
        // With the server's 15-second idle time, a client that sends nothing is dropped.
        session.close(true);
    } 

    @Override 
    public void sessionOpened(IoSession session) throws Exception { 
    	System.out.println("Server: Session Opened..."); 
    } 
}
