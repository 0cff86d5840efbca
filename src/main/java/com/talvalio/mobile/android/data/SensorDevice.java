/*
 * Serializable record of one sensor device: its identifiers, name, firmware, battery and radio
 * readings, control and notification flags, and a list of description strings. Setters store
 * values as given, and getDecodedName turns a URL-encoded stored name into readable text.
 */
package com.talvalio.mobile.android.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class SensorDevice implements Serializable {

	private static final long serialVersionUID = 1L;
	private int deviceId;
	private String MACAddress;
	private String name;
	private String shortAddress;
	private String firmwareVersion;
	private double battery;
	/**
	 * Link quality and signal strength are kept as doubles exactly as set; no range is checked
	 * here.
	 */
	private double LQI;
	private double RSSI;
	/**
	 * Defaults to false, as do both notification flags, while measurement_interval defaults to 0,
	 * until a setter changes them.
	 */
	private boolean controllable = false;
	private int measurement_interval;
	private boolean notifi_disconnect;
	private boolean notifi_reconnect;
	/**
	 * Stored and returned by reference, and null until it is set.
	 */
	private ArrayList<String> descriptionlist;
	
	public int getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Decodes name with URLDecoder using the named charset, so plus signs become spaces and %XX
	 * sequences become bytes: Living+Room%21 with UTF-8 gives "Living Room!". An unsupported
	 * charset name returns the stored name unchanged; other decoding errors are not caught.
	 */
	public String getDecodedName(String encodingType) {
		try {
			return URLDecoder.decode(name, encodingType);
		} catch (UnsupportedEncodingException e) {
			return name;
		}
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getMACAddress() {
		return MACAddress;
	}
	
	public void setMACAddress(String mACAddress) {
		MACAddress = mACAddress;
	}
	
	public String getShortAddress() {
		return shortAddress;
	}
	
	public void setShortAddress(String shortAddress) {
		this.shortAddress = shortAddress;
	}
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	
	public double getBattery() {
		return battery;
	}
	
	public void setBattery(double battery) {
		this.battery = battery;
	}
	
	
	public double getLQI() {
		return LQI;
	}
	
	public void setLQI(double lQI) {
		LQI = lQI;
	}
	
	public double getRSSI() {
		return RSSI;
	}
	
	public void setRSSI(double rSSI) {
		RSSI = rSSI;
	}

	public boolean isControllable() {
		return controllable;
	}

	public void setControllable(boolean controllable) {
		this.controllable = controllable;
	}

	public int getMeasurement_interval() {
		return measurement_interval;
	}

	public void setMeasurement_interval(int measurement_interval) {
		this.measurement_interval = measurement_interval;
	}
	
	public boolean isNotifi_disconnect() {
		return notifi_disconnect;
	}
	
	public void setNotifi_disconnect(boolean notifi_disconnect) {
		this.notifi_disconnect = notifi_disconnect;
	}
	
	public boolean isNotifi_reconnect() {
		return notifi_reconnect;
	}
	
	public void setNotifi_reconnect(boolean notifi_reconnect) {
		this.notifi_reconnect = notifi_reconnect;
	}
	
	public ArrayList<String> getDescriptionlist() {
		return descriptionlist;
	}
	
	public void setDescriptionlist(ArrayList<String> descriptionlist) {
		this.descriptionlist = descriptionlist;
	}
}
