/*
 * Answers a request with a tab-separated plain-text table of the users that SessionService reports
 * as valid. Each row holds a shortened credential, the user ID, name, role and an address built by
 * FormatTransfer from the user's IP and port. When the list is empty the body is the single line
 * "No active user". Either way the status is 200.
 */
package com.jaltatia.hipap.server.backend.webserver;

import com.jaltatia.hipap.server.backend.service.SessionService;
import com.jaltatia.hipap.server.backend.util.FormatTransfer;
import com.jaltatia.hipap.server.db.model.User;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ListSessionHandler extends AbstractHandler{

	public ListSessionHandler(){
		
	}
	
	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		PrintWriter writer = response.getWriter();
		List<User> userList = SessionService.getValidUsers();
		if(!userList.isEmpty()){
			writer.write("Session\tUserID\tUsername\tRole\tSource\n");
			String ipnport = null;
			for(User user: userList){
				ipnport = FormatTransfer.getIPnPort(user.getUserIP(), user.getUserPort());
				// Only the first six characters of each credential are written, so this handler
				// never puts the full credential in the response body.
				writer.write(user.getCredential().substring(0,6) + "\t" + user.getUserID() + "\t" + user.getUsername() + "\t" + user.getRole().name() + "\t" + ipnport + "\n");
			}
		}else{
			writer.write("No active user\n");
		}
		response.setStatus(HttpServletResponse.SC_OK);
		// Marking the request handled stops Jetty from passing it to later handlers.
		baseRequest.setHandled(true);
		
	}

}
