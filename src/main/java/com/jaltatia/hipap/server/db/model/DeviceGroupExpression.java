/*
 * Base of the group-condition tree, holding only a type tag that subclasses set through the
 * constructor.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

public class DeviceGroupExpression {
	public DeviceGroupExpression(String type) {
		this.type = type;
	}
	private String type;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Demo that builds an AND of two simple conditions and prints the json-lib JSON of the tree,
	 * whose keys come from bean getters such as type, operator and condition.
	 */
	public static void main(String[] args)
	{
		DeviceGroupSimpleExpr hostCondition = new DeviceGroupSimpleExpr("hostname", "CONTAINS", "acme-ap");
		DeviceGroupSimpleExpr ipCondition = new DeviceGroupSimpleExpr("ipAddr", "STARTWITH", "192.168");
		
		List<DeviceGroupExpression> conditions = new ArrayList<DeviceGroupExpression>();
		conditions.add(hostCondition);
		conditions.add(ipCondition);
		DeviceGroupComplexExpr andExpr = new DeviceGroupComplexExpr("AND", conditions);
		
		JSONObject json = JSONObject.fromObject(andExpr);		
		System.out.println(json.toString());
	}
}
