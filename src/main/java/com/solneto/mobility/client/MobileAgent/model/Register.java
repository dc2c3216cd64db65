/*
 * Pairs an Authorize object with a Device. Both start null and are only linked here, never
 * validated or copied.
 */
package com.solneto.mobility.client.MobileAgent.model;

public class Register {

	private Authorize		authorize;
	private Device			device;

	public Authorize getAuthorize() {
		return authorize;
	}
	
	public Device getDevice() {
		return device;
	}
	
	public void setAuthorize(Authorize authorize) {
		this.authorize = authorize;
	}
	
	public void setDevice(Device device) {
		this.device = device;
	}

}
