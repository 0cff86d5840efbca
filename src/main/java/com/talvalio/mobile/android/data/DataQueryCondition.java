/*
 * Pairs a Sensor with an end time for a data query; the sensor is fixed at construction, while
 * setEndTime can move the end time later.
 */
package com.talvalio.mobile.android.data;

public class DataQueryCondition {

	private Sensor sensor;
	private long endTime;

	public DataQueryCondition(Sensor sensor, long endTime){
		this.sensor = sensor;
		this.endTime = endTime;
	}

	public Sensor getSensor() {
		return sensor;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
