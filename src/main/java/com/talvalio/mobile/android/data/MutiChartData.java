/*
 * Serializable container for one multi-series chart. It holds x-axis labels in xVals and chart
 * Entry lists keyed by series name in yValsByName, plus a sensor name, unit, base time and a list
 * of name keys. All lists and maps are stored and returned by reference.
 */
package com.talvalio.mobile.android.data;

import android.text.SpannableString;

import com.github.mikephil.charting.data.Entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MutiChartData implements Serializable{

	private String sensorName;
	/**
	 * Kept as its text, since a SpannableString is not Serializable; readers use only the text.
	 */
	private String dataUnit;
	/**
	 * Defaults to 0 and is set on its own; nothing here keeps it equal to the size of xVals or of
	 * any series.
	 */
	private int dataCount = 0;
	private ArrayList<String> xVals;
	private HashMap<String, ArrayList<Entry>> yValsByName;
	private String BaseTime;
	private ArrayList<String> nameKeyList;
		
	/**
	 * Builds a new plain SpannableString from the stored text on every call, so spans on the value
	 * given to setDataUnit are lost; it returns null if no unit was set.
	 */
	public SpannableString getDataUnit() {
		return dataUnit == null ? null : new SpannableString(dataUnit);
	}

	/**
	 * A null argument clears the unit; otherwise only the text is kept.
	 */
	public void setDataUnit(SpannableString spannableString) {
		this.dataUnit = spannableString == null ? null : spannableString.toString();
	}
	
	public String getSensorName() {
		return this.sensorName;
	}
	
	public void setSensorName(String name) {
		this.sensorName = name;
	}

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}
	
	public ArrayList<String> getxVals() {
		return xVals;
	}

	public void setxVals(ArrayList<String> x) {
		this.xVals = x;
	}

	public HashMap<String, ArrayList<Entry>> getyValsByName() {
		return yValsByName;
	}

	public void setyValsByName(HashMap<String, ArrayList<Entry>> y) {
		this.yValsByName = y;
	}

	public String getBaseTime() {
		return BaseTime;
	}

	public void setBaseTime(String baseTime) {
		this.BaseTime = baseTime;
	}
	
	public ArrayList<String> getNameKeyList() {
		return nameKeyList;
	}

	public void setNameKeyList(ArrayList<String> nameKeyList) {
		this.nameKeyList = nameKeyList;
	}
	
}
