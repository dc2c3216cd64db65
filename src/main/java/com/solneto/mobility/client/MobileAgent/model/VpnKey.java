/*
 * Carries the pemKey text, a password and an expiration Date as independent fields that all start
 * null. No method parses, checks or links them.
 */
package com.solneto.mobility.client.MobileAgent.model;

import java.util.Date;

public class VpnKey {
	private Date	expirationDate;
	private String	password;
	private String	pemKey;
	
	public Date getExpirationDate() {
		return expirationDate;
	}

	public String getPassword() {
		return password;
	}

	public String getPemKey() {
		return pemKey;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPemKey(String pemKey) {
		this.pemKey = pemKey;
	}
}
