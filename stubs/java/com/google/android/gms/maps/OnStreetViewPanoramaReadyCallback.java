// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps;

/**
 * Given a Street View panorama when one is ready. Nothing here shows Street View, so it is never
 * called.
 */
public interface OnStreetViewPanoramaReadyCallback {

	void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
