/*
 * Stub whose instance stays null; URL requests return false and every property reads the same
 * string.
 */
package com.mellato;

public class Jumpmania {
	private static Jumpmania refStub;
	
	public static Jumpmania getInstance() {
		return refStub;
	}

	public boolean platformRequest(String url) {
		return false;
	}

	public String getAppProperty(String key) {
		return "0.0.1";
	}
}
