/*
 * Serializable data holder for one device under a gateway: its ID, name, addresses, battery level,
 * Zigbee link quality and signal strength, connection status, and a map of its sensors keyed by
 * integer. Every field is set through a setter after construction. getDecodedName gives the
 * display form of the stored name. toString renders the fields and includes each sensor when the
 * map has any.
 */
package com.talvalio.mobile.android.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * 裝置物件。
 * 
 */
public class TalvaLioDevice implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 4298448080510457808L;
    /**
     * 裝置在 Gateway 底下的 ID
     */
    private int id;
    /**
     * 裝置的名字
     */
    private String name;
    /**
     * 裝置全球唯一編號。
     */
    private String MACAddress;
    /**
     * 裝置的短位址。
     */
    private String shortAddress;
    /**
     * 裝置的電量。
     */
    private double battery;
    /**
     * Zigbee LQI。
     */
    private double LQI;
    /**
     * Zigbee RSSI。
     */
    private double RSSI;
    /**
     * 連線狀態。
     */
    private int connectStatus = 1;
    /**
     * 裝置底下的感測器列表。
     */
    Map<Integer, Sensor> sensors;

    public int getId() {
	return id;
    }

    public void setId(int id) {
	this.id = id;
    }

    public String getName() {
	return name;
    }

    /**
     * Decodes the stored name as a URL-encoded string in the given charset. For example, with
     * "utf-8" the name "Living%20Room+1" becomes "Living Room 1".
     */
    public String getDecodedName(String format) {
	try {
	    // Malformed percent escapes are not caught here and throw IllegalArgumentException.
	    return URLDecoder.decode(this.name, format);
	} catch (UnsupportedEncodingException e) {
	    // An unknown charset name falls back to the raw stored name.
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

    public Map<Integer, Sensor> getSensors() {
	return sensors;
    }

    public void setSensors(Map<Integer, Sensor> sensors) {
	this.sensors = sensors;
    }

    /**
     * Starts at 1 until setConnectStatus is called.
     */
    public int getConnectStatus() {
	return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
	this.connectStatus = connectStatus;
    }

    @Override
    public String toString() {
	// The connection status is not part of this text.
	StringBuffer buffer = new StringBuffer();
	buffer.append("TalvaLioDevice = {");

	buffer.append(" id = ");
	buffer.append(id);
	buffer.append(", ");
	buffer.append(" name = ");
	buffer.append(name);
	buffer.append(", ");
	buffer.append(" MAC address =");
	buffer.append(MACAddress);
	buffer.append(", ");
	buffer.append(" short address = ");
	buffer.append(shortAddress);
	buffer.append(", ");
	buffer.append(" battery = ");
	buffer.append(battery);
	buffer.append(", ");
	buffer.append(" LQI = ");
	buffer.append(LQI);
	buffer.append(", ");
	buffer.append(" RSSI = ");
	buffer.append(RSSI);

	// sensors stays null until setSensors is called; a device without it lists no sensors.
	if (sensors != null && sensors.size() > 0) {
	    buffer.append(", ");
	    buffer.append("[");
	    // Each sensor's own text is followed by ";" in the map's key order, so two sensors give
	    // "[a;b;]".
	    for (Integer id : sensors.keySet()) {
		buffer.append(sensors.get(id));
		buffer.append(";");
	    }
	    buffer.append("]");
	}

	buffer.append(" }");
	return buffer.toString();
    }
}
