/*
 * Holds one certificate as text plus its expiration Date. Nothing ties the date to the
 * certificate's contents or checks either one.
 */
package com.solneto.mobility.client.MobileAgent.model;

import java.util.Date;

public class SslInterceptCertificate {
	private Date	expirationDate;
	private String	x509Cert;
	
	public Date getExpirationDate() {
		return expirationDate;
	}

	public String getX509Cert() {
		return x509Cert;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setX509Cert(String x509Cert) {
		this.x509Cert = x509Cert;
	}
}
