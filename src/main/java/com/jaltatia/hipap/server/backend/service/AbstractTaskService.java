/*
 * Adds Runnable and protected task and taskDAO slots to the request-holding service base; getTask
 * returns whatever task a subclass has stored, or null.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.DAO.TaskDAO;
import com.jaltatia.hipap.server.db.model.Task;

import net.sf.json.JSONObject;

public abstract class AbstractTaskService extends AbstractService implements Runnable {
	protected TaskDAO taskDAO = null;
	protected Task task = null;
	
	public AbstractTaskService(JSONObject jso)
	{
	  super(jso);
	}
	
	public AbstractTaskService()
	{
	}
	
	public Task getTask()
	{
	  return task;
	}
}
