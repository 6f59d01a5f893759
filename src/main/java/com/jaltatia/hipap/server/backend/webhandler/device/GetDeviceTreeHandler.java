/*
 * Answers a device-tree request by building a TreeService from the request JSON and entity manager
 * and returning the JSON from getDeviceTree unchanged.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.TreeService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

/**
 * This class is get device tree
 */
public class GetDeviceTreeHandler extends AbstractWebHandler {

	/**
	 * Constructor
	 */
	public GetDeviceTreeHandler(User user, JSONObject jso, EntityManager em) {
		// All three arguments go straight to AbstractWebHandler; no fields are kept here.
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
		// The TreeService is built from the same inputs as in EditDeviceTreeHandler; exceptions
		// propagate unchanged.
		TreeService treeService = new TreeService(jso, em);
		return treeService.getDeviceTree();
	}

}
