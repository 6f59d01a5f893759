/*
 * Starts an IP scan by building an IPScanService from the request JSON alone and returning the
 * JSON from startScan, which is given the user held by AbstractWebHandler.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.IPScanService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class IPScanHandler extends AbstractWebHandler {
	
	public IPScanHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
	 */
	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// The entity manager is not handed to this service, whereas IPScanPollingHandler builds
		// its service with it.
		IPScanService ipscanService = new IPScanService(jso);
		return ipscanService.startScan(user);
	}
	
}// end of class
