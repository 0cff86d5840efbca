// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The x labels shared by all data sets, and the data sets.
 */
public class LineData {

	private final List<String> xVals;
	private final List<ILineDataSet> dataSets;
	private boolean highlightEnabled = true;

	public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
		this.xVals = xVals == null ? new ArrayList<String>() : xVals;
		this.dataSets = dataSets == null ? new ArrayList<ILineDataSet>() : dataSets;
	}

	/** When false, a tap on the chart selects no value. */
	public void setHighlightEnabled(boolean enabled) {
		this.highlightEnabled = enabled;
	}

	public boolean isHighlightEnabled() {
		return highlightEnabled;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<ILineDataSet> getDataSets() {
		return dataSets;
	}
}
