// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps.model;

/**
 * A point on the earth in degrees.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
