/*
 * Parses a 17-digit decimal string with Double.valueOf and prints the resulting double.
 */
package com.jaltatia.hipap.server.tdmp;

public class UtilityTest {
	public static void main(String [] args) {
		
		String strLong = "12.123456789012345";

		Double db = Double.valueOf(strLong);
		System.out.println("long = " + db);
		
	}

}
