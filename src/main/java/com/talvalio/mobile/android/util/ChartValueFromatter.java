/*
 * Formats Y-axis chart values as grouped numbers with up to three decimals, followed by a unit
 * suffix that setUnitString sets.
 */
package com.talvalio.mobile.android.util;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class ChartValueFromatter implements YAxisValueFormatter {
	
	private DecimalFormat mFormat;
	private String unitString;
	
	public ChartValueFromatter() {
		this.unitString = "";
		// With comma grouping, 1234.5678f formats as "1,234.568" and 5f as "5", before the unit is
		// added.
		mFormat = new DecimalFormat("###,###,###,##0.###");
	}
	
	public void setUnitString(String unitString) {
		this.unitString = unitString;
	}

	@Override
	public String getFormattedValue(float value, YAxis yAxis) {
		return mFormat.format(value) + unitString;
	}

}
