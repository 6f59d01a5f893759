/*
 * Reads and updates the server's stored longitude and latitude through ServerConfigDAO, returning
 * results wrapped by fillResult.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.webhandler.Validator;
import com.jaltatia.hipap.server.db.DAO.ServerConfigDAO;
import com.jaltatia.hipap.server.db.model.ServerConfig;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class ServerConfigService extends AbstractService{
	
	private ServerConfigDAO scDAO;
	private EntityManager em;
	
	public ServerConfigService(JSONObject jso, EntityManager em) {
		this.jso = jso;
		this.em = em;
		scDAO = new ServerConfigDAO(em);
	}

	/**
	 * Coordinates are stored as strings; when both are exactly "0" they are treated as unset and
	 * replaced by DeviceService.INVALID_POSITION before parsing. Any failure becomes a plain
	 * Exception with GET_SERVER_LOCATION_FAILED.
	 */
	public JSONObject getServerLocation() throws Exception {
		try {
			ServerConfig serverConfig = scDAO.getServerConfig();
			JSONObject result = new JSONObject();
			String longitude = serverConfig.getLongitude();
			String latitude = serverConfig.getLatitude();
			if (longitude.equals("0") && latitude.equals("0")) {
				longitude = DeviceService.INVALID_POSITION;
				latitude = DeviceService.INVALID_POSITION;
			}
			
			result.put("longitude", Double.parseDouble(longitude));
			result.put("latitude", Double.parseDouble(latitude));
			return fillResult(result);
		} catch (Exception e) {
			throw new Exception("MISC_HANDLER.GET_SERVER_LOCATION_FAILED");
		}
	}

	/**
	 * Parses DATA.longitude and DATA.latitude and checks them with Validator; a parse or range
	 * failure becomes InvalidInputException. Replaces jso with its DATA object.
	 */
	public JSONObject editServerLocation() throws Exception {
		Double longitude;
		Double latitude;
		try {
			jso = jso.getJSONObject("DATA");
			longitude = Double.parseDouble(jso
					.getString("longitude"));
			latitude = Double.parseDouble(jso
					.getString("latitude"));
			if (!(Validator.validateLongitude(longitude) && Validator
					.validateLatitude(latitude))) {
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}
		try {
			ServerConfig serverConfig = null;
			// A failed lookup is only printed, and a null config is replaced by a new one, so the
			// edit still goes through when none is stored.
			try {
				serverConfig = scDAO.getServerConfig();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (serverConfig == null){
				serverConfig = new ServerConfig();
			}
			
			// Written with Double.toString, so 0 is stored as "0.0", which does not match the "0"
			// check in getServerLocation.
			serverConfig.setLongitude(longitude.toString());
			serverConfig.setLatitude(latitude.toString());
			scDAO.setServerConfig(serverConfig);
			return fillResult("Edit completed");
		} catch (Exception e) {
			throw new Exception("MISC_HANDLER.EDIT_SERVER_LOCATION_FAILED");
		}
	}
	
}
