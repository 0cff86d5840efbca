/*
 * Serializable record for one gateway: group ID, URL-encoded name, network identity, disconnection
 * flag, hardware information, update times, version, type and coordinates, all set through
 * setters. getBaseUrl builds the gateway's REST address from the stored IP, and getDecodedName
 * turns the stored name into display text. The drawer adapters use the group ID as a row key and
 * set as the row's view ID. They treat an isDisconnected value above 0 as offline.
 */
package com.talvalio.mobile.android.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TalvaLioGateway implements Serializable {

    /**
     * The key the list adapters use to find a gateway's row view, and the ID set on that view.
     */
    private int groupId;
    /**
     * 名字
     */
    private String name;

    /**
     * IP 位置
     */
    private String ipAddress;
    /**
     * host name
     */
    private String ipHostname;
    /**
     * MAC 位置
     */
    private String ipMacAddress;

    /**
     * Stored as an int; the list adapters show the signal icon when it is above 0.
     */
    private int isDisconnected;

    private HardwareInformation hardwareInformation;

    /**
     * Kept apart from strLastUpdateTime; neither setter changes the other.
     */
    private long latestUpdateTime;

    private String strLastUpdateTime;
    /**
     * version
     */
    private String version;
    /**
     * type
     */
    private int type;

    /**
     * 經度
     */
    private Double locationE;
    /**
     * 緯度
     */
    private Double locationN;

    /**
     * 回傳經 TalvaLio Gateway 上的 REST API。
     * 
     * @return 回傳 Gateway REST API 的網址。
     */
    public String getBaseUrl() {
	return "http://" + getIpAddress() + "/c";
    }

    public String getIpAddress() {
	return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
	this.ipAddress = ipAddress;
    }

    public String getIpHostname() {
	return ipHostname;
    }

    public void setIpHostname(String ipHostname) {
	this.ipHostname = ipHostname;
    }

    public String getIpMacAddress() {
	return ipMacAddress;
    }

    public void setIpMacAddress(String ipMacAddress) {
	this.ipMacAddress = ipMacAddress;
    }

    public int getGroupId() {
	return groupId;
    }

    public void setGroupId(int id) {
	this.groupId = id;
    }

    public String getName() {
	return name;
    }

    /**
     * Decoded the same way as the device name: URL-decoded in the given charset, falling back to
     * the raw name when the charset is unknown.
     */
    public String getDecodedName(String format) {
	try {
	    return URLDecoder.decode(this.name, format);
	} catch (UnsupportedEncodingException e) {
	    return name;
	}

    }

    public void setName(String name) {
	this.name = name;
    }

    public void setIsDisconnected(int isDisconnected) {
	this.isDisconnected = isDisconnected;
    }

    /**
     * Returns the raw int; the adapters treat any value above 0 as disconnected.
     */
    public int isDisconnected() {
	return this.isDisconnected;
    }

    @Override
    public String toString() {
	// Covers the ID, name, connection flag and network fields only; version, type, location,
	// hardware information and update times are left out.
	StringBuffer buffer = new StringBuffer();
	buffer.append("Gateway = {");

	buffer.append(" id = ");
	buffer.append(groupId);
	buffer.append(", ");
	buffer.append(" name = ");
	buffer.append(name);
	buffer.append(", ");
	buffer.append(" isDisconnected = ");
	buffer.append(isDisconnected);
	buffer.append(", ");
	buffer.append(" ip = ");
	buffer.append(ipAddress);
	buffer.append(", ");
	buffer.append(" host = ");
	buffer.append(ipHostname);
	buffer.append(", ");
	buffer.append(" mac = ");
	buffer.append(ipMacAddress);
	buffer.append(", ");
	buffer.append(" }");
	return buffer.toString();
    }

    /**
     * @return the strLastUpdateTime
     */
    public String getStrLastUpdateTime() {
	return strLastUpdateTime;
    }

    /**
     * @param strLastUpdateTime
     *            the strLastUpdateTime to set
     */
    public void setStrLastUpdateTime(String strLastUpdateTime) {
	this.strLastUpdateTime = strLastUpdateTime;
    }

    /**
     * @return the hardwareInformation
     */
    public HardwareInformation getHardwareInformation() {
	return hardwareInformation;
    }

    /**
     * @param hardwareInformation
     *            the hardwareInformation to set
     */
    public void setHardwareInformation(HardwareInformation hardwareInformation) {
	this.hardwareInformation = hardwareInformation;
    }

    public long getLatestUpdateTime() {
	return latestUpdateTime;
    }

    public void setLatestUpdateTime(long latestUpdateTime) {
	this.latestUpdateTime = latestUpdateTime;
    }

    /**
     * @return the version
     */
    public String getVersion() {
	return version;
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(String version) {
	this.version = version;
    }

    /**
     * Boxes the int field, so unlike the location getters it never returns null.
     */
    public Integer getType() {
	return type;
    }

    public void setType(int type) {
	this.type = type;
    }

    /**
     * Null until setLocationE is called, since the field is a Double with no initial value.
     */
    public Double getLocationE() {
	return locationE;
    }

    public void setLocationE(Double locationE) {
	this.locationE = locationE;
    }

    public Double getLocationN() {
	return locationN;
    }

    public void setLocationN(Double locationN) {
	this.locationN = locationN;
    }

}
