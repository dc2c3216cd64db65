package com.solneto.mobility.client.MobileAgent.model;

/**
 * The user's credentials, sent inside a Register.
 */
public class Authorize {
	private String	email;
	private String	password;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
