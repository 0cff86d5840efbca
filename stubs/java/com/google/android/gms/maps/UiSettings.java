// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps;

/**
 * The map's gesture settings. The stand-in map has no pan or zoom gestures, so they are only
 * kept.
 */
public final class UiSettings {

	private boolean allGesturesEnabled = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		this.allGesturesEnabled = enabled;
	}
}
