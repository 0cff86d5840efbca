// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.listener;

/**
 * Holds the kinds of gesture a chart reports to OnChartGestureListener.
 */
public abstract class ChartTouchListener {

	public enum ChartGesture {
		NONE, DRAG, SINGLE_TAP
	}
}
