// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.components;

/**
 * The chart's legend: one entry per data set, drawn by LineChart under the chart.
 */
public class Legend {

	/** The shape drawn beside each label. */
	public enum LegendForm {
		SQUARE, LINE
	}

	private LegendForm form = LegendForm.SQUARE;

	public void setForm(LegendForm form) {
		this.form = form;
	}

	/** Read by LineChart when it draws the legend. */
	public LegendForm getForm() {
		return form;
	}
}
