// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: it keeps its markers, polylines, camera position, style and marker click listener,
 * and SupportMapFragment's view draws them. Camera animations end at once. getMarkers,
 * getPolylines and clickMarker are this stand-in's own, for tests to observe the map and tap a
 * marker.
 */
public class GoogleMap {

	/** Told when a marker is tapped; returning true consumes the tap. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	private MapStyleOptions mapStyle;
	private boolean myLocationEnabled;
	private OnMarkerClickListener onMarkerClickListener;

	/** The view drawing this map, while SupportMapFragment has one. */
	View view;

	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			View v = view;
			if (v != null) v.postInvalidate();
		}
	};

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, redraw);
		markers.add(marker);
		redraw.run();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines, redraw);
		polylines.add(polyline);
		redraw.run();
		return polyline;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
		redraw.run();
	}

	/** Moves the camera at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Keeps the style. The stand-in draws no roads or land to style, so every style is accepted
	 * and true is returned.
	 */
	public boolean setMapStyle(MapStyleOptions style) {
		this.mapStyle = style;
		return true;
	}

	/** Kept only: the stand-in draws no location dot. */
	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	/** Stand-in only: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	/** Stand-in only: the polylines on the map, in the order they were added. */
	public List<Polyline> getPolylines() {
		return new ArrayList<>(polylines);
	}

	/**
	 * Stand-in only: a tap on the marker, as the map view does it. The listener is told; when
	 * there is none or it returns false, the camera centres on the marker, as the map does by
	 * default. Returns the listener's answer.
	 */
	public boolean clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return true;
		}
		cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom);
		redraw.run();
		return false;
	}
}
