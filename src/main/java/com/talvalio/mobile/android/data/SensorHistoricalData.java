/*
 * Serializable summary of one sensor's readings over a time window. It holds start and end times,
 * an interval id, the sensor type, a count, the maximum, minimum and average, a unit and the
 * series of SensorData points. The statistics are stored as given and are not computed from
 * dataSeries, so callers that change the series must update them too.
 */
package com.talvalio.mobile.android.data;

import android.text.SpannableString;

import java.io.Serializable;
import java.util.List;

public class SensorHistoricalData implements Serializable {

	private String name;
	/**
	 * No check keeps startTime at or before endTime.
	 */
	private long startTime;
	private long endTime;
	private int dataIntervalId;
	private int sensorType; 
	/**
	 * Set separately from dataSeries and not derived from the list's size.
	 */
	private int dataCount;
	private double valueMax;
	private double valueMin;
	private double valueAverage;
	/**
	 * Kept as its text, since a SpannableString is not Serializable; readers use only the text.
	 */
	private String dataUnit;
	/**
	 * Stored and returned by reference, so changes made through the getter reach this object.
	 */
	private List<SensorData> dataSeries;
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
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
	
	public int getDataIntervalId() {
		return dataIntervalId;
	}
	
	public void setDataIntervalId(int dataIntervalId) {
		this.dataIntervalId = dataIntervalId;
	}
	
	/**
	 * Returns a new SpannableString built from the stored text on every call, or null if none was
	 * set; spans on the value passed to setDataUnit do not survive.
	 */
	public SpannableString getDataUnit() {
		return dataUnit == null ? null : new SpannableString(dataUnit);
	}

	public void setDataUnit(SpannableString dataUnit) {
		this.dataUnit = dataUnit == null ? null : dataUnit.toString();
	}

	public int getDataCount() {
		return dataCount;
	}
	
	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}
	
	public double getValueMax() {
		return valueMax;
	}
	
	public void setValueMax(double valueMax) {
		this.valueMax = valueMax;
	}
	
	public double getValueAverage() {
		return valueAverage;
	}
	
	public void setValueAverage(double valueAverage) {
		this.valueAverage = valueAverage;
	}
	
	public double getValueMin() {
		return valueMin;
	}
	
	public void setValueMin(double valueMin) {
		this.valueMin = valueMin;
	}
	
	public List<SensorData> getDataSeries() {
		return dataSeries;
	}
	
	public void setDataSeries(List<SensorData> dataSeries) {
		this.dataSeries = dataSeries;
	}

	public int getSensorType() {
		return sensorType;
	}

	public void setSensorType(int sensorType) {
		this.sensorType = sensorType;
	}
}
