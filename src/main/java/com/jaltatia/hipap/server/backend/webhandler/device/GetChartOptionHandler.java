/*
 * Answers a chart-option request by building a ChartOptionService from the request JSON, the
 * entity manager and the inherited user, and returning the JSON from getChartOption.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.ChartOptionService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class GetChartOptionHandler extends AbstractWebHandler {

	public GetChartOptionHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler
	 *           #doService(net.sf.json.JSONObject, javax.persistence.EntityManager) */
	@Override
	public JSONObject doService(JSONObject jso, EntityManager em)
			throws InvalidInputException, DatabaseException, Exception {
		// The inputs match EditChartOptionHandler, so reading and editing go through services
		// built with the same three arguments; exceptions propagate unchanged.
		ChartOptionService chartOptionService = new ChartOptionService(jso, em, user);
		return chartOptionService.getChartOption();
	}

}// end of class
