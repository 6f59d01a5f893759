/*
 * Starts a ping by building a PingHandler from the request JSON and handing it to the shared
 * PingWorkThread. It then registers the handler in DeviceService.runningTaskMap under its task
 * UUID and returns the task, serialized as JSON, under Term.DATA.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.PingHandler;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.backend.workthread.PingWorkThread;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class PingDeviceHandler extends AbstractWebHandler {

	/**
	 * Constructor
	 */
	public PingDeviceHandler(User user, JSONObject jso, EntityManager em) {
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
		JSONObject result = new JSONObject();
		// init runs before the handler is handed to the work thread and before getTask is read, so
		// whatever it prepares is in place for both.
		PingHandler pingHandler = new PingHandler(jso);
		pingHandler.init();
		PingWorkThread.getInstance().execute(pingHandler);
		// The entry is added after execute, so the ping may already be running before its handler
		// can be found by UUID in the shared static map.
		DeviceService.runningTaskMap.put(pingHandler.getTask().getUuid(),
				pingHandler);
		// fromObject turns the task's bean properties into JSON; the returned object carries only
		// this DATA entry, not any ping result.
		result.put(Term.DATA, JSONObject.fromObject(pingHandler.getTask()));
		return result;
	}
}
