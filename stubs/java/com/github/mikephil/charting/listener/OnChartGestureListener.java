// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/**
 * Told about touch gestures on the chart. The stand-in chart reports start, translate, single
 * tap and end; it detects no long press, double tap, fling or pinch.
 */
public interface OnChartGestureListener {

	void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

	void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

	void onChartLongPressed(MotionEvent me);

	void onChartDoubleTapped(MotionEvent me);

	void onChartSingleTapped(MotionEvent me);

	void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

	void onChartScale(MotionEvent me, float scaleX, float scaleY);

	void onChartTranslate(MotionEvent me, float dX, float dY);
}
