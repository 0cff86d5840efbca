// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps.model;

/**
 * What a marker starts with, given to GoogleMap.addMarker.
 */
public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	boolean flat;

	public MarkerOptions position(LatLng latLng) {
		this.position = latLng;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	/** Kept only: the stand-in map never tilts or turns, so flat and upright look the same. */
	public MarkerOptions flat(boolean flat) {
		this.flat = flat;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
