/*
 * Handles an edit-chart-option request by building a ChartOptionService from the request JSON, the
 * entity manager and the user held by AbstractWebHandler, then returning the JSON from
 * editChartOption.
 */
package com.jaltatia.hipap.server.backend.webhandler.device;

import com.jaltatia.hipap.server.backend.service.ChartOptionService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class EditChartOptionHandler extends AbstractWebHandler {

    public EditChartOptionHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(JSONObject jso, EntityManager em)
            throws InvalidInputException, DatabaseException, Exception {
        // The device handlers leave out the user, but here the user given to the constructor is
        // passed on, read from the inherited user field.
        ChartOptionService chartOptionService = new ChartOptionService(jso, em, user);
        return chartOptionService.editChartOption();
    }

}
