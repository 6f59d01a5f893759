/*
 * Holds the incoming request JSON for service subclasses and wraps their output in a response
 * object.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.webhandler.Term;

import net.sf.json.JSONObject;

public abstract class AbstractService {
	protected JSONObject jso = null;
	protected JSONObject result = null;
	
	public AbstractService(JSONObject jso)
	{
	  this.jso = jso;
	  result = new JSONObject();
	}
	
	public AbstractService()
	{
		result = new JSONObject();
	}
	
	/**
	 * Returns a new object holding content under Term.DATA; the result field is left untouched.
	 */
	public JSONObject fillResult(Object content)
	{
	  JSONObject result = new JSONObject();
	  result.put(Term.DATA, content);
	  return result;
	}
}
