/*
 * Contract for a service that takes a JSON request and an EntityManager and returns a JSON reply,
 * possibly throwing.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public interface ServiceInterface {

    public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException, Exception;
}
