/*
 * Answers an IP-scan polling request by building an IPScanService from the request JSON and entity
 * manager and returning the JSON from pollScan unchanged.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.IPScanService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class IPScanPollingHandler extends AbstractWebHandler {
	
	public IPScanPollingHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
	 */
	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// No user is passed here, whereas IPScanHandler gives the user to startScan; exceptions
		// propagate unchanged.
		IPScanService ipscanService = new IPScanService(jso, em);
		return ipscanService.pollScan();
	}
	
}// end of class
