/*
 * Combines child expressions under one operator string, and the constructor fixes type as
 * "complex". Since the children are DeviceGroupExpression, complex expressions can nest.
 */
package com.jaltatia.hipap.server.db.model;

import java.util.List;

public class DeviceGroupComplexExpr extends DeviceGroupExpression{
	public DeviceGroupComplexExpr(String op, List<DeviceGroupExpression> cond) {
		super("complex");
		// Operator and list are stored as given, with no validation or copying.
		operator = op;
		condition = cond;
	}
	


	private String operator;
	private List<DeviceGroupExpression> condition;
	
	public String getOperator() {
		return operator;
	}



	public void setOperator(String operator) {
		this.operator = operator;
	}



	public List<DeviceGroupExpression> getCondition() {
		return condition;
	}



	public void setCondition(List<DeviceGroupExpression> condition) {
		this.condition = condition;
	}


}
