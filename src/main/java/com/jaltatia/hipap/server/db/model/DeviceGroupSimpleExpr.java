package com.jaltatia.hipap.server.db.model;

/**
 * One condition of a group filter: a device field compared with a value, for example
 * ("hostname", "CONTAINS", "acme-ap"). The type is always "simple".
 */
public class DeviceGroupSimpleExpr extends DeviceGroupExpression{
	public DeviceGroupSimpleExpr(String field, String comparator, String value) {
		super("simple");
		this.field = field;
		this.comparator = comparator;
		this.value = value;
	}

	private String field;
	private String comparator;
	private String value;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getComparator() {
		return comparator;
	}

	public void setComparator(String comparator) {
		this.comparator = comparator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
