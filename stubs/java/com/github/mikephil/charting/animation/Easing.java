// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.animation;

/**
 * Easing curves for chart animations. The stand-in chart draws at once, so the option is only
 * carried.
 */
public class Easing {

	public enum EasingOption {
		EaseInOutQuart
	}
}
