// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * What a polyline starts with, given to GoogleMap.addPolyline.
 */
public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<>();
	int color = Color.BLACK;
	float width = 10f;
	boolean clickable;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/** In screen pixels. */
	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	/** Kept only: the stand-in map reports no polyline clicks. */
	public PolylineOptions clickable(boolean clickable) {
		this.clickable = clickable;
		return this;
	}
}
