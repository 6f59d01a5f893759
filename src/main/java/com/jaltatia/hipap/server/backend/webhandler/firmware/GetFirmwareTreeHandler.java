/*
 * Reads the firmware info tree by passing the request JSON and entity manager to a new
 * TreeService.
 */
package com.jaltatia.hipap.server.backend.webhandler.firmware;

import com.jaltatia.hipap.server.backend.service.TreeService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class GetFirmwareTreeHandler extends AbstractWebHandler{

	public GetFirmwareTreeHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException,
			DatabaseException, Exception {
		TreeService treeService = new TreeService(jso, em);
		// The reply is returned unchanged, so the structure of the tree comes from
		// getFirmwareInfoTree.
		return treeService.getFirmwareInfoTree();
	}


}
