// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * A y axis: its value range and labels. LineChart scales the lines to the left axis's range and
 * draws its labels when the axis is enabled.
 */
public class YAxis {

	public enum YAxisLabelPosition {
		OUTSIDE_CHART, INSIDE_CHART
	}

	private boolean enabled = true;
	private boolean startAtZero = true;
	private float customMax = Float.NaN;
	private float customMin = Float.NaN;
	private int labelCount = 6;
	private YAxisValueFormatter valueFormatter;
	private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
	private final DecimalFormat defaultFormat = new DecimalFormat("#.##");

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** This chart draws no limit lines, so there are none to remove. */
	public void removeAllLimitLines() {
	}

	public void setAxisMaxValue(float max) {
		this.customMax = max;
	}

	public void setAxisMinValue(float min) {
		this.customMin = min;
	}

	/** When true the range always includes zero. */
	public void setStartAtZero(boolean startAtZero) {
		this.startAtZero = startAtZero;
	}

	/** The number of labels; the force flag is kept for the caller's sake only. */
	public void setLabelCount(int count, boolean force) {
		this.labelCount = count;
	}

	public void setValueFormatter(YAxisValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public void setPosition(YAxisLabelPosition position) {
		this.position = position;
	}

	/** Read by LineChart. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Read by LineChart. */
	public int getLabelCount() {
		return labelCount;
	}

	/**
	 * The axis range {min, max} for data spanning dataMin..dataMax: the values set with
	 * setAxisMinValue/setAxisMaxValue, else the data's, widened to zero when startAtZero is set.
	 * An empty range is widened by one on each side.
	 */
	public float[] getRange(float dataMin, float dataMax) {
		float min = Float.isNaN(customMin) ? dataMin : customMin;
		float max = Float.isNaN(customMax) ? dataMax : customMax;
		if (startAtZero) {
			if (Float.isNaN(customMin) && min > 0f) min = 0f;
			if (Float.isNaN(customMax) && max < 0f) max = 0f;
		}
		if (!(max > min)) {
			min -= 1f;
			max += 1f;
		}
		return new float[]{min, max};
	}

	/** The label text for a value: the formatter's, else up to two decimals. */
	public String getFormattedLabel(float value) {
		if (valueFormatter != null) return valueFormatter.getFormattedValue(value, this);
		return defaultFormat.format(value);
	}
}
