/*
 * Builds a tab-separated table of the users SessionService reports as valid, one row per user, or
 * a single notice when there are none.
 */
package com.jaltatia.hipap.server.backend.mina.handlers;

import com.jaltatia.hipap.server.backend.service.SessionService;
import com.jaltatia.hipap.server.backend.util.FormatTransfer;
import com.jaltatia.hipap.server.db.model.User;

import java.util.List;

import net.sf.json.JSONObject;

public class ListSessionHandler implements BackendHandleInterface {
	JSONObject jso;
	
	public ListSessionHandler(JSONObject jso) {
		this.jso = jso;
	}
	
	@Override
	public String handle() {
		List<User> userList = SessionService.getValidUsers();
		StringBuilder response = new StringBuilder();
		
		if (!userList.isEmpty()) {
			response.append("Session\tUserID\tUsername\tRole\tSource\n");
			
			for (User user : userList) {
				String ipnport = FormatTransfer.getIPnPort(user.getUserIP(), user.getUserPort());
				// The session column shows only the first six characters of the credential, e.g.
				// abcdef for abcdef0123, so each credential must be at least six characters long.
				response.append(user.getCredential().substring(0, 6) + "\t" + user.getUserID() + "\t" + user.getUsername() + "\t" + user.getRole().name() + "\t" + ipnport + "\n");
			}
		} else {
			response.append("No active user.\n");
		}
		
		return new String(response);
	}
}
