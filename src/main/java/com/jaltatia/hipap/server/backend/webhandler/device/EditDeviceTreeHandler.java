/*
 * Handles a device-tree edit by building a TreeService from the request JSON and entity manager
 * and returning the JSON from its editDeviceTree call unchanged.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.TreeService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class EditDeviceTreeHandler extends AbstractWebHandler {

	public EditDeviceTreeHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService
	 * (net.sf.json.JSONObject, javax.persistence.EntityManager)
	 */
	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// A new TreeService on each call keeps no state in this handler between requests;
		// exceptions propagate to the caller.
		TreeService treeService = new TreeService(jso, em);
		return treeService.editDeviceTree();
	}

}
