// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting): that library is not served by any
// registry reachable here, so this keeps only what the app calls (see stubs/ in the README).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * A plain line chart. It draws each data set of its LineData as a line in the set's color, scaled
 * to the view and to the left axis's range, with the left axis labels, some x labels and a
 * legend; without data it shows the no-data text. A tap selects the nearest entry (a second tap on
 * it clears the selection) and tells OnChartValueSelectedListener. There is no zooming or
 * scrolling: drags are only reported, and animations draw the end state at once.
 */
public class LineChart extends View {

	private LineData data;
	private String noDataText = "No chart data available.";
	private String noDataTextDescription;
	private String description = "";
	private boolean drawGridBackground = true;
	private boolean highlightPerDragEnabled = true;
	private boolean touchEnabled = true;
	private boolean dragEnabled = true;
	/**
	 * Both zoom flags are stored and read nowhere in this stub. In MPAndroidChart,
	 * setScaleEnabled(true) lets a pinch zoom the chart, and setPinchZoom(true) scales both axes
	 * together instead of separately.
	 */
	private boolean scaleEnabled = true;
	private boolean pinchZoom = false;

	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Legend legend = new Legend();

	private OnChartValueSelectedListener selectionListener;
	private OnChartGestureListener gestureListener;
	private Highlight highlight;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF content = new RectF();
	private final float density;
	private final int touchSlop;
	private float yMin;
	private float yMax;
	private int xCount;

	private float downX;
	private float downY;
	private boolean dragging;
	private ChartGesture lastGesture = ChartGesture.NONE;

	public LineChart(Context context) {
		this(context, null);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setData(LineData data) {
		this.data = data;
		this.highlight = null;
		invalidate();
	}

	/** The data last set, or null after clear(). */
	public LineData getData() {
		return data;
	}

	/** Drops the data and the selection; the no-data text shows again. */
	public void clear() {
		this.data = null;
		this.highlight = null;
		invalidate();
	}

	public void setNoDataText(String text) {
		this.noDataText = text;
		invalidate();
	}

	/** Shown under the no-data text. */
	public void setNoDataTextDescription(String text) {
		this.noDataTextDescription = text;
		invalidate();
	}

	/** Shown at the bottom right; empty for none. */
	public void setDescription(String desc) {
		this.description = desc;
		invalidate();
	}

	public void setDrawGridBackground(boolean enabled) {
		this.drawGridBackground = enabled;
		invalidate();
	}

	/** When true, dragging over the chart selects the entry under the finger. */
	public void setHighlightPerDragEnabled(boolean enabled) {
		this.highlightPerDragEnabled = enabled;
	}

	public void setTouchEnabled(boolean enabled) {
		this.touchEnabled = enabled;
	}

	/** When true, drags are reported to onChartTranslate. */
	public void setDragEnabled(boolean enabled) {
		this.dragEnabled = enabled;
	}

	/** Kept only: this chart does not zoom. */
	public void setScaleEnabled(boolean enabled) {
		this.scaleEnabled = enabled;
	}

	/** Kept only: this chart does not zoom. */
	public void setPinchZoom(boolean enabled) {
		this.pinchZoom = enabled;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		this.selectionListener = l;
	}

	public void setOnChartGestureListener(OnChartGestureListener l) {
		this.gestureListener = l;
	}

	/** Draws the final state at once. */
	public void animateX(int durationMillis, Easing.EasingOption easing) {
		invalidate();
	}

	// ------------------------------------------------------------------ layout

	private boolean hasEntries() {
		if (data == null) return false;
		for (ILineDataSet set : data.getDataSets()) {
			if (set != null && set.getEntryCount() > 0) return true;
		}
		return false;
	}

	private float dp(float v) {
		return v * density;
	}

	/** Works out the content rectangle, the y range and the number of x positions. */
	private void computeLayout() {
		float pad = dp(8);
		float textSize = dp(10);
		paint.setTextSize(textSize);

		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		int maxIndex = 0;
		for (ILineDataSet set : data.getDataSets()) {
			if (set == null) continue;
			for (int i = 0; i < set.getEntryCount(); i++) {
				Entry e = set.getEntryForIndex(i);
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
				maxIndex = Math.max(maxIndex, e.getXIndex());
			}
		}
		float[] range = axisLeft.getRange(min, max);
		yMin = range[0];
		yMax = range[1];
		xCount = Math.max(data.getXVals().size(), maxIndex + 1);

		float left = pad;
		float right = getWidth() - pad;
		float top = pad;
		float bottom = getHeight() - pad - textSize - pad / 2; // legend row
		if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
			bottom -= textSize + pad / 2;
		} else {
			top += textSize + pad / 2;
		}
		float labelWidth = Math.max(paint.measureText(axisLeft.getFormattedLabel(yMin)),
				paint.measureText(axisLeft.getFormattedLabel(yMax)));
		if (axisLeft.isEnabled()) left += labelWidth + pad / 2;
		if (axisRight.isEnabled()) right -= labelWidth + pad / 2;
		content.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
	}

	private float xFor(int xIndex) {
		if (xCount <= 1) return content.centerX();
		return content.left + xIndex * content.width() / (xCount - 1);
	}

	private float yFor(float val) {
		return content.bottom - (val - yMin) / (yMax - yMin) * content.height();
	}

	// ------------------------------------------------------------------ drawing

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		if (!hasEntries()) {
			paint.setColor(Color.rgb(247, 189, 51));
			paint.setTextSize(dp(12));
			float y = getHeight() / 2f;
			if (noDataText != null) canvas.drawText(noDataText, getWidth() / 2f, y, paint);
			if (noDataTextDescription != null && noDataTextDescription.length() > 0) {
				canvas.drawText(noDataTextDescription, getWidth() / 2f, y + dp(16), paint);
			}
			return;
		}
		computeLayout();
		float pad = dp(8);
		float textSize = paint.getTextSize();
		List<ILineDataSet> sets = data.getDataSets();

		if (drawGridBackground) {
			paint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(content, paint);
		}

		// axes
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dp(1));
		paint.setColor(Color.GRAY);
		float axisY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
		canvas.drawLine(content.left, axisY, content.right, axisY, paint);
		if (axisLeft.isEnabled()) canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
		if (axisRight.isEnabled()) canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);

		// y labels
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		int n = Math.max(2, axisLeft.getLabelCount());
		for (int i = 0; i < n; i++) {
			float v = yMin + (yMax - yMin) * i / (n - 1);
			String label = axisLeft.getFormattedLabel(v);
			float y = yFor(v) + textSize / 3;
			if (axisLeft.isEnabled()) {
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(label, content.left - pad / 4, y, paint);
			}
			if (axisRight.isEnabled()) {
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(label, content.right + pad / 4, y, paint);
			}
		}

		// x labels, as many as fit without overlapping
		List<String> xVals = data.getXVals();
		if (!xVals.isEmpty()) {
			float widest = 0;
			for (String s : xVals) widest = Math.max(widest, paint.measureText(s == null ? "" : s));
			float perIndex = content.width() / Math.max(1, xCount - 1);
			int step = Math.max(xAxis.getSpaceBetweenLabels() + 1, (int) Math.ceil((widest + pad) / perIndex));
			float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
					? content.bottom + pad / 2 + textSize : content.top - pad / 2;
			paint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < xVals.size(); i += step) {
				String s = xVals.get(i) == null ? "" : xVals.get(i);
				float half = paint.measureText(s) / 2;
				float x = Math.max(half, Math.min(getWidth() - half, xFor(i)));
				canvas.drawText(s, x, y, paint);
			}
		}

		// lines
		for (ILineDataSet set : sets) {
			if (set == null || set.getEntryCount() == 0) continue;
			path.reset();
			for (int i = 0; i < set.getEntryCount(); i++) {
				Entry e = set.getEntryForIndex(i);
				float x = xFor(e.getXIndex());
				float y = yFor(e.getVal());
				if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(set.getColor());
			paint.setStrokeWidth(dp(set.getLineWidth()));
			canvas.drawPath(path, paint);
			if (set.isDrawCirclesEnabled()) {
				paint.setStyle(Paint.Style.FILL);
				for (int i = 0; i < set.getEntryCount(); i++) {
					Entry e = set.getEntryForIndex(i);
					canvas.drawCircle(xFor(e.getXIndex()), yFor(e.getVal()), dp(3), paint);
				}
			}
		}

		// the selected entry
		if (highlight != null && data.isHighlightEnabled() && highlight.getDataSetIndex() < sets.size()) {
			ILineDataSet set = sets.get(highlight.getDataSetIndex());
			float x = xFor(highlight.getXIndex());
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.rgb(255, 187, 115));
			paint.setStrokeWidth(dp(set.getHighlightLineWidth()));
			canvas.drawLine(x, content.top, x, content.bottom, paint);
			for (int i = 0; i < set.getEntryCount(); i++) {
				Entry e = set.getEntryForIndex(i);
				if (e.getXIndex() == highlight.getXIndex()) {
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(x, yFor(e.getVal()), dp(3), paint);
					break;
				}
			}
		}

		// legend, and the description on the same row
		float rowY = getHeight() - pad;
		float x = pad;
		paint.setTextAlign(Paint.Align.LEFT);
		for (ILineDataSet set : sets) {
			if (set == null) continue;
			paint.setColor(set.getColor());
			if (legend.getForm() == Legend.LegendForm.LINE) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(dp(2));
				canvas.drawLine(x, rowY - textSize / 3, x + dp(12), rowY - textSize / 3, paint);
				x += dp(12);
			} else {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(x, rowY - textSize * 0.8f, x + dp(8), rowY - textSize * 0.8f + dp(8), paint);
				x += dp(8);
			}
			x += dp(4);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.DKGRAY);
			String label = set.getLabel() == null ? "" : set.getLabel();
			canvas.drawText(label, x, rowY, paint);
			x += paint.measureText(label) + dp(12);
		}
		if (description != null && description.length() > 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(description, getWidth() - pad, rowY, paint);
		}
	}

	// ------------------------------------------------------------------ touch

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				dragging = false;
				if (gestureListener != null) gestureListener.onChartGestureStart(event, lastGesture);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					// Here a drag only calls onChartTranslate and nothing moves. In
					// MPAndroidChart, a drag on a zoomed-in chart also pans its view.
					if (dragEnabled && gestureListener != null) {
						gestureListener.onChartTranslate(event, event.getX() - downX, event.getY() - downY);
					}
					if (highlightPerDragEnabled) select(event.getX(), event.getY(), false);
				}
				return true;
			case MotionEvent.ACTION_UP:
				lastGesture = dragging ? ChartGesture.DRAG : ChartGesture.SINGLE_TAP;
				if (!dragging) {
					if (gestureListener != null) gestureListener.onChartSingleTapped(event);
					select(event.getX(), event.getY(), true);
					performClick();
				}
				if (gestureListener != null) gestureListener.onChartGestureEnd(event, lastGesture);
				return true;
			case MotionEvent.ACTION_CANCEL:
				lastGesture = dragging ? ChartGesture.DRAG : ChartGesture.NONE;
				if (gestureListener != null) gestureListener.onChartGestureEnd(event, lastGesture);
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Selects the entry nearest to (x, y): nearest in x first, then in y among the data sets. With
	 * toggle, selecting the selected entry again clears the selection.
	 */
	private void select(float x, float y, boolean toggle) {
		if (!hasEntries() || !data.isHighlightEnabled()) return;
		computeLayout();
		List<ILineDataSet> sets = data.getDataSets();
		Entry best = null;
		int bestSet = -1;
		float bestDx = Float.MAX_VALUE;
		float bestDy = Float.MAX_VALUE;
		for (int s = 0; s < sets.size(); s++) {
			ILineDataSet set = sets.get(s);
			if (set == null) continue;
			for (int i = 0; i < set.getEntryCount(); i++) {
				Entry e = set.getEntryForIndex(i);
				float dx = Math.abs(xFor(e.getXIndex()) - x);
				float dy = Math.abs(yFor(e.getVal()) - y);
				if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
					best = e;
					bestSet = s;
					bestDx = dx;
					bestDy = dy;
				}
			}
		}
		if (best == null) return;
		boolean same = highlight != null && highlight.getXIndex() == best.getXIndex()
				&& highlight.getDataSetIndex() == bestSet;
		if (same && !toggle) return;
		if (same) {
			highlight = null;
			invalidate();
			if (selectionListener != null) selectionListener.onNothingSelected();
			return;
		}
		highlight = new Highlight(best.getXIndex(), bestSet);
		invalidate();
		if (selectionListener != null) selectionListener.onValueSelected(best, bestSet, highlight);
	}
}
