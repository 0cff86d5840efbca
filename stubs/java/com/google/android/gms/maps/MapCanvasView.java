// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;
import java.util.Locale;

/**
 * SupportMapFragment's view: the map's polylines and markers on a plain background, the camera
 * target centred, 256 dp for the whole world at zoom 0.
 */
final class MapCanvasView extends View {

	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final float density;

	MapCanvasView(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	private static double mercatorX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	private static double mercatorY(double latitude) {
		double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	/** Screen position of p for the camera. */
	private float[] project(LatLng p, CameraPosition camera) {
		double world = 256.0 * density * Math.pow(2, camera.zoom);
		double x = getWidth() / 2.0 + (mercatorX(p.longitude) - mercatorX(camera.target.longitude)) * world;
		double y = getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(camera.target.latitude)) * world;
		return new float[]{(float) x, (float) y};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CameraPosition camera = map.getCameraPosition();
		canvas.drawColor(Color.rgb(229, 227, 223));

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		for (Polyline polyline : map.getPolylines()) {
			List<LatLng> points = polyline.getPoints();
			path.reset();
			for (int i = 0; i < points.size(); i++) {
				float[] xy = project(points.get(i), camera);
				if (i == 0) path.moveTo(xy[0], xy[1]); else path.lineTo(xy[0], xy[1]);
			}
			paint.setColor(polyline.getColor());
			paint.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path, paint);
		}

		for (Marker marker : map.getMarkers()) {
			float[] xy = project(marker.getPosition(), camera);
			marker.draw(canvas, getContext(), xy[0], xy[1]);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(10 * density);
		canvas.drawText(String.format(Locale.US, "%.5f, %.5f  zoom %.1f", camera.target.latitude,
				camera.target.longitude, camera.zoom), 4 * density, getHeight() - 4 * density, paint);
	}

	/** A tap within 32 dp of a marker's position taps the nearest such marker. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return true;
			case MotionEvent.ACTION_UP:
				CameraPosition camera = map.getCameraPosition();
				Marker nearest = null;
				double best = 32 * density;
				for (Marker marker : map.getMarkers()) {
					float[] xy = project(marker.getPosition(), camera);
					double d = Math.hypot(xy[0] - event.getX(), xy[1] - event.getY());
					if (d <= best) {
						best = d;
						nearest = marker;
					}
				}
				if (nearest != null) map.clickMarker(nearest);
				performClick();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
