// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A named series of entries drawn as one line. The circle-hole and value-text settings are kept
 * but not drawn.
 */
public class LineDataSet implements ILineDataSet {

	private final List<Entry> entries;
	private final String label;
	private int color = Color.rgb(140, 234, 255);
	private float lineWidth = 1f;
	private float highlightLineWidth = 0.5f;
	private boolean drawCircles = true;
	private boolean drawCircleHole = true;
	private boolean drawValues = true;

	public LineDataSet(List<Entry> yVals, String label) {
		this.entries = yVals == null ? new ArrayList<Entry>() : yVals;
		this.label = label;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** In dp. */
	public void setLineWidth(float width) {
		this.lineWidth = width;
	}

	/** In dp. */
	public void setHighlightLineWidth(float width) {
		this.highlightLineWidth = width;
	}

	public void setDrawCircles(boolean enabled) {
		this.drawCircles = enabled;
	}

	public void setDrawCircleHole(boolean enabled) {
		this.drawCircleHole = enabled;
	}

	public void setDrawValues(boolean enabled) {
		this.drawValues = enabled;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public float getLineWidth() {
		return lineWidth;
	}

	@Override
	public float getHighlightLineWidth() {
		return highlightLineWidth;
	}

	@Override
	public boolean isDrawCirclesEnabled() {
		return drawCircles;
	}

	@Override
	public int getEntryCount() {
		return entries.size();
	}

	@Override
	public Entry getEntryForIndex(int index) {
		return entries.get(index);
	}
}
