// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * A line data set as LineChart reads it.
 */
public interface ILineDataSet {

	String getLabel();

	int getColor();

	float getLineWidth();

	float getHighlightLineWidth();

	boolean isDrawCirclesEnabled();

	int getEntryCount();

	Entry getEntryForIndex(int index);
}
