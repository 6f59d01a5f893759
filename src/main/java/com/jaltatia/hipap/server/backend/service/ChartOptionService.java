/*
 * Stores and fetches per-device chart options. Each method pulls deviceID from the request's DATA
 * object, works through ChartOptionDAO, and wraps the reply with fillResult. Malformed input
 * becomes InvalidInputException, while any storage failure becomes a plain Exception carrying a
 * message key.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.DAO.ChartOptionDAO;
import com.jaltatia.hipap.server.db.model.ChartOption;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ChartOptionService extends AbstractService {
  EntityManager em = null;
  ChartOptionDAO chartOptionDAO = null;
	public ChartOptionService(JSONObject jso, EntityManager em, User user) {
		super(jso);
		this.em = em;
		this.chartOptionDAO = new ChartOptionDAO(em);
	}
	
	public JSONObject editChartOption() throws Exception{
		Long deviceID = null;
		String chartOptionString = null;
		try 
		{
			JSONObject data = jso.getJSONObject("DATA");
			deviceID = data.getLong("deviceID");
			// The option array is kept only as its JSON text, so whatever array the client sends
			// is stored verbatim.
			chartOptionString = data.getJSONArray("data").toString();
			
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		  throw new InvalidInputException();
		}
		
		try 
		{
			// A new ChartOption carrying only deviceID and that text is handed to the DAO, which
			// decides how it is saved.
			ChartOption chartOption = new ChartOption();
			chartOption.setDeviceID(deviceID);
			chartOption.setCharOptions(chartOptionString);
			chartOptionDAO.editChartOption(chartOption);
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		  throw new Exception("DEVICE_HANDLER.DEVICE_DAO_ERR");
		}
		
	
		return fillResult("Edit completed");
	}
	
	public JSONObject getChartOption() throws Exception
	{
		Long deviceID = null;
		JSONArray optionArray = null;
		try 
		{
			JSONObject data = jso.getJSONObject("DATA");
			deviceID = data.getLong("deviceID");
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		  throw new InvalidInputException();
		}
		try
		{
			ChartOption chartOption = chartOptionDAO.getChartOptionByDeviceID(deviceID);
			// A device with no saved options yields an empty array rather than an error, so the
			// reply always carries a JSON array.
			if(chartOption == null)
				optionArray = new JSONArray();
			else
				optionArray = JSONArray.fromObject(chartOption.getCharOptions());
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		  throw new Exception("DEVICE_HANDLER.DEVICE_DAO_ERR");
		}
		
		return fillResult(optionArray);
	}
}
