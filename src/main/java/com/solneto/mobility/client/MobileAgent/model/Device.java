/*
 * Mutable holder for one device's identity, hardware and software details, with a plain getter and
 * setter for each field and no validation, defaults or derived values. Every field is a reference
 * or boxed type, so each reads null until its setter is called, and every setter also accepts
 * null.
 */
package com.solneto.mobility.client.MobileAgent.model;

import java.util.Date;

public class Device {
	/**
	 * Kept as a String with no format or uniqueness check, so any identity rules belong to whoever
	 * sets it.
	 */
	private String					id;
	private String					buildVersion;
	/**
	 * A bare Integer code rather than an enum, so any value, including null, is stored; this class
	 * gives the values no meaning.
	 */
	private Integer					cellularType;
	/**
	 * Boxed Float, so callers must handle null before unboxing it for arithmetic.
	 */
	private Float					deviceCapacity;
	private String					firmwareVersion;
	private String					imei;
	private String					meid;
	private String					model;
	private String					modelName;
	private String					name;
	/**
	 * Like cellularType, an Integer code with no range check.
	 */
	private Integer					os;
	private String					osVersion;
	private String					productName;
	private String					serialNumber;
	/**
	 * The getter returns and the setter stores this same Date object, so changing it through any
	 * holder changes this device's value.
	 */
	private Date					vpnCertExpirationDate;
	
	public String getBuildVersion() {
		return buildVersion;
	}

	public Integer getCellularType() {
		return cellularType;
	}

	public Float getDeviceCapacity() {
		return deviceCapacity;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getId() {
		return id;
	}

	public String getImei() {
		return imei;
	}

	public String getMeid() {
		return meid;
	}

	public String getModel() {
		return model;
	}

	public String getModelName() {
		return modelName;
	}

	public String getName() {
		return name;
	}

	public Integer getOs() {
		return os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getProductName() {
		return productName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Date getVpnCertExpirationDate() {
		return vpnCertExpirationDate;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}

	public void setCellularType(Integer cellularType) {
		this.cellularType = cellularType;
	}

	public void setDeviceCapacity(Float deviceCapacity) {
		this.deviceCapacity = deviceCapacity;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setMeid(String meid) {
		this.meid = meid;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOs(Integer os) {
		this.os = os;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setVpnCertExpirationDate(Date vpnCertExpirationDate) {
		this.vpnCertExpirationDate = vpnCertExpirationDate;
	}
}
