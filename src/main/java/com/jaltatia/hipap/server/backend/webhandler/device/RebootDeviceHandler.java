/*
 * Starts a device reboot task. A RebootTaskService is built from the request and user, handed to
 * the RebootWorkThread singleton to run, and registered by its task uuid in
 * DeviceService.runningTaskMap so that RebootDevicePollingHandler can find it later.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.RebootTaskService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.backend.workthread.RebootWorkThread;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class RebootDeviceHandler extends AbstractWebHandler {

	public RebootDeviceHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException,
	Exception {
		RebootTaskService rebootTaskService = new RebootTaskService(jso, user);
		JSONObject result = new JSONObject();
		// Fails the whole request before anything is queued or registered.
		if (!rebootTaskService.isInitOK()) {
			throw new Exception("REBOOT_HANDLER.INITIALIZATION_ERROR");
		}
		RebootWorkThread.getInstance().execute(rebootTaskService);
		// The service is queued before it is registered, so a poll that arrives in between gets
		// TASK_NOT_FOUND.
		DeviceService.runningTaskMap.put(rebootTaskService.getTask().getUuid(), rebootTaskService);
		// The client needs the task's uuid from this reply in order to poll.
		result.put(Term.DATA, rebootTaskService.getTask());
		return result;
	}

}
