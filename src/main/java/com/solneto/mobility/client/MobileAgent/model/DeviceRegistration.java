/*
 * Groups a customer identifier with three credential holders (an SSL intercept certificate, a VPN
 * concentrator certificate and a VPN key), each set and read as a whole object. Fields stay null
 * until set. Getters return the stored objects themselves, so edits made through them show up
 * here.
 */
package com.solneto.mobility.client.MobileAgent.model;

public class DeviceRegistration {
	private String							customerId;
	
	private SslInterceptCertificate			sslInterceptCert;
	
	private VpnConcentratorCertificate		vpnConcentratorCert;
	
	private VpnKey							vpnKey;
	
	public String getCustomerId() {
		return customerId;
	}

	public SslInterceptCertificate getSslInterceptCert() {
		return sslInterceptCert;
	}

	public VpnConcentratorCertificate getVpnConcentratorCert() {
		return vpnConcentratorCert;
	}

	public VpnKey getVpnKey() {
		return vpnKey;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setSslInterceptCert(SslInterceptCertificate sslInterceptCert) {
		this.sslInterceptCert = sslInterceptCert;
	}

	public void setVpnConcentratorCert(VpnConcentratorCertificate vpnConcentratorCert) {
		this.vpnConcentratorCert = vpnConcentratorCert;
	}

	public void setVpnKey(VpnKey vpnKey) {
		this.vpnKey = vpnKey;
	}
}
