// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.data;

/**
 * One point of a data set: a value at an x index (the position of its label in the chart's x
 * values).
 */
public class Entry {

	private final float val;
	private final int xIndex;

	public Entry(float val, int xIndex) {
		this.val = val;
		this.xIndex = xIndex;
	}

	public float getVal() {
		return val;
	}

	public int getXIndex() {
		return xIndex;
	}
}
