/*
 * Reports progress of an upgrade task started by UpgradeDeviceHandler. It finds the
 * UpgradeTaskService by uuid in DeviceService.runningTaskMap, has it sort its devices into
 * completed, failed and pending lists, and returns those lists with the task state and the uuid.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.UpgradeTaskService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.db.model.TaskState;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class UpgradeDevicePollingHandler extends AbstractWebHandler {

	public UpgradeDevicePollingHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);

	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException,
	Exception {

		String uuid = null;

		JSONObject result = new JSONObject();

		// Any missing DATA object or uuid, or one of the wrong type, becomes InvalidInputException
		// so the client sees an input error rather than a JSON exception.
		try {
			uuid = jso.getJSONObject("DATA").getString("uuid");

		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}
		// Registration under this uuid happens in UpgradeDeviceHandler, and an unknown uuid gives
		// TASK_NOT_FOUND.
		UpgradeTaskService upgradeTaskService = (UpgradeTaskService) DeviceService.runningTaskMap.get(uuid);
		if (upgradeTaskService == null) {
			throw new Exception("UPGRADE_HANDLER.TASK_NOT_FOUND");
		}
		List<Long> completedDeviceList = new ArrayList<Long>();
		List<Long> failedDeviceList = new ArrayList<Long>();
		List<Long> pendingDeviceList = new ArrayList<Long>();
		// The three lists are passed in empty and are filled by sortDevices, so they are only read
		// after this call.
		upgradeTaskService.sortDevices(completedDeviceList, failedDeviceList, pendingDeviceList);

		TaskState taskState = upgradeTaskService.getTask().getTaskState();
		JSONObject data = new JSONObject();
		data.put("taskState", taskState.toString());
		// The uuid is echoed back so the client can match the reply to its request.
		data.put("uuid", uuid);
		data.put("completedDeviceList", completedDeviceList);
		data.put("failedDeviceList", failedDeviceList);
		data.put("pendingDeviceList", pendingDeviceList);

		result.put(Term.DATA, data);
		return result;
	}

}
