/*
 * Answers a poll for a ping task. It finds the task by uuid in the shared
 * DeviceService.runningTaskMap and returns its poll() result under DATA, with the ping pair list
 * unpacked from an embedded JSON string.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.PingHandler;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class PingDevicePollingHandler extends AbstractWebHandler {

	public PingDevicePollingHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);

	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException,
			Exception {
		jso = jso.getJSONObject("DATA");
		String uuid = jso.getString("uuid");

		JSONObject result = new JSONObject();

		// An unknown uuid ends the request with TASK_NOT_FOUND. The cast fails if the map holds a
		// different task type under that uuid.
		PingHandler pingHandler = (PingHandler) DeviceService.runningTaskMap.get(uuid);
		if (pingHandler == null) {
			throw new Exception("PING_HANDLER.TASK_NOT_FOUND");
		}
		JSONObject task = pingHandler.poll();

		// taskJsonString carries serialized JSON. Only its pingPairList is copied onto the reply
		// as a real array, and the raw string is then discarded so the client gets the parsed list
		// alone.
		JSONObject taskJSON = JSONObject.fromObject(task.getString("taskJsonString"));

		task.put("pingPairList", taskJSON.getJSONArray("pingPairList"));

		task.discard("taskJsonString");

		result.put(Term.DATA, task);
		return result;
	}

}
