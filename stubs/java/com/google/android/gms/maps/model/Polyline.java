// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map, made by GoogleMap.addPolyline.
 */
public final class Polyline {

	private final List<Polyline> owner;
	private final Runnable onChange;
	private final List<LatLng> points;
	private final int color;
	private final float width;

	/**
	 * Made by GoogleMap: owner is the map's list of polylines, which remove() leaves, and onChange
	 * redraws the map.
	 */
	public Polyline(PolylineOptions options, List<Polyline> owner, Runnable onChange) {
		this.owner = owner;
		this.onChange = onChange;
		this.points = new ArrayList<>(options.points);
		this.color = options.color;
		this.width = options.width;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<>(points);
	}

	public int getColor() {
		return color;
	}

	/** In screen pixels. */
	public float getWidth() {
		return width;
	}

	public void remove() {
		owner.remove(this);
		onChange.run();
	}
}
