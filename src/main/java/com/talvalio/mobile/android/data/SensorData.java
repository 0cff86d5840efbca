package com.talvalio.mobile.android.data;

import java.io.Serializable;

/**
 * One point of a sensor's historical series.
 */
public class SensorData implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 1-based position in the answer's data set.
	 */
	private int position;
	private long startTime;
	private long endTime;
	private double value;
	/**
	 * The value as the server wrote it for display.
	 */
	private String str_value;

	public void setPosition(int position) {
		this.position = position;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getStr_value() {
		return str_value;
	}

	public void setStr_value(String str_value) {
		this.str_value = str_value;
	}
}
