/*
 * Starts a device upgrade task. An UpgradeTaskService is built from the request and user, handed
 * to the UpgradeWorkThread singleton to run, and registered by its task uuid in
 * DeviceService.runningTaskMap, where UpgradeDevicePollingHandler later looks it up.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.UpgradeTaskService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.backend.workthread.UpgradeWorkThread;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class UpgradeDeviceHandler extends AbstractWebHandler{

	public UpgradeDeviceHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException,
			Exception {
		JSONObject result = new JSONObject();
		UpgradeTaskService upgradeTaskService = new UpgradeTaskService(jso, user);
		// Fails the whole request before anything is queued or registered.
		if (!upgradeTaskService.isInitOK()) {
			throw new Exception("UPGRADE_HANDLER.INITIALIZATION_ERROR");
		}
		UpgradeWorkThread.getInstance().execute(upgradeTaskService);
		// The service is queued before it is registered, so a poll racing this line gets
		// TASK_NOT_FOUND.
		DeviceService.runningTaskMap.put(upgradeTaskService.getTask().getUuid(), upgradeTaskService);
		// The client needs the task's uuid from this reply in order to poll.
		result.put(Term.DATA, upgradeTaskService.getTask());
		return result;

	}

}
