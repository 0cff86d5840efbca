/*
 * Carries the parts of a sensor control command and concatenates them into the string that
 * generateControlValue returns.
 */
package com.talvalio.mobile.android.data;

import com.talvalio.mobile.android.util.LogUtility;

import java.io.Serializable;

public class SensorControlValue  implements Serializable {
	private static final long serialVersionUID = 4070074737319678056L;
	private String sensorId;
	private String shortAddress;
	private String value; 
	/**
	 * Not part of the generated string; it is only stored and returned.
	 */
	private String baseUrl;
	
	public String getSensorId() {
		return sensorId;
	}
	
	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}
	
	public String getShortAddress() {
		return shortAddress;
	}
	
	public void setShortAddress(String shortAddress) {
		this.shortAddress = shortAddress;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Concatenates 14, shortAddress, sensorId, the decimal length of value and value itself, with
	 * no separators or padding. Value ON gives 14<addr><id>2ON, while a 10-character value adds
	 * the two digits 10.
	 */
	public String generateControlValue() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("14");
		buffer.append(shortAddress);
		buffer.append(sensorId);
		// value must not be null here, or length() throws NullPointerException.
		buffer.append(value.length());
		buffer.append(value);
		// Logs the result at error level through LogUtility on every call.
		LogUtility.getInstance().e("generateControlValue", buffer.toString());
		return buffer.toString();
	}
	
}
