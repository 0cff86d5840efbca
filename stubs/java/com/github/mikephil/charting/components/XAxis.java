// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.components;

/**
 * The x axis. Its labels are the chart data's x values; LineChart draws some of them.
 */
public class XAxis {

	public enum XAxisPosition {
		TOP, BOTTOM
	}

	private XAxisPosition position = XAxisPosition.TOP;
	private int spaceBetweenLabels = 4;

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	/**
	 * The least number of x labels left out between two drawn ones. More are left out when the
	 * labels would overlap.
	 */
	public void setSpaceBetweenLabels(int spaceCharacters) {
		this.spaceBetweenLabels = spaceCharacters;
	}

	/** Read by LineChart. */
	public XAxisPosition getPosition() {
		return position;
	}

	/** Read by LineChart. */
	public int getSpaceBetweenLabels() {
		return spaceBetweenLabels;
	}
}
