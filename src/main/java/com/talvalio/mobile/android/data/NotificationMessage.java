/*
 * Holds one received notification's level, text, sensor type, names and two timestamps, and
 * renders it as a single line. getFormattedMessage calls getMessageTimeString with null, so its
 * time always uses the default pattern.
 */
package com.talvalio.mobile.android.data;

import java.text.SimpleDateFormat;

public class NotificationMessage {
	private int level; 
	private String message; 
	private int sensorType; 
	private String deviceName; 
	private String groupName;
	private String sensorName;
	
	/**
	 * getMessageTimeString treats the time as epoch milliseconds, and only messageTime is ever
	 * formatted.
	 */
	private long receivedTime;
	private long messageTime;
	
	public long getReceivedTime() {
		return receivedTime;
	}
	
	public void setReceivedTime(long receivedTime) {
		this.receivedTime = receivedTime;
	}
	
	public long getMessageTime() {
		return messageTime;
	}
	
	/**
	 * A null format selects the yyyy-MM-dd HH:mm:ss pattern. A new formatter is built on each call
	 * in the default time zone, and an invalid pattern makes its constructor throw
	 * IllegalArgumentException.
	 */
	public String getMessageTimeString(String format) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(format != null)
			formatter = new SimpleDateFormat(format);
		
		// DateFormat.format takes the boxed long as milliseconds since the epoch.
		return formatter.format(messageTime);
	}
	
	public void setMessageTime(long messageTime) {
		this.messageTime = messageTime;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getSensorType() {
		return sensorType;
	}
	
	public void setSensorType(int sensorType) {
		this.sensorType = sensorType;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String getSensorName() {
		return sensorName;
	}
	
	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}
	
	/**
	 * Produces "time, message, group>device:sensor"; for example, message Door open in group Home
	 * on device Hub with sensor Front gives "<time>, Door open, Home>Hub:Front". Null fields
	 * appear as the text null.
	 */
	public String getFormattedMessage(){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(getMessageTimeString(null)).append(", ");
		buffer.append(message).append(", ");
		
		buffer.append(groupName).append(">");
		buffer.append(deviceName).append(":");
		buffer.append(sensorName);
		
		return buffer.toString();
	}
}
