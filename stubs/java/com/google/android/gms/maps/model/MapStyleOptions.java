// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A map style: the JSON text of a raw resource. The stand-in map draws no roads or land, so the
 * style is only carried.
 */
public final class MapStyleOptions {

	private final String json;

	private MapStyleOptions(String json) {
		this.json = json;
	}

	/** Reads the raw resource; Resources.NotFoundException when there is none or it cannot be read. */
	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
		try (InputStream in = context.getResources().openRawResource(resourceId)) {
			return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new Resources.NotFoundException("Cannot read resource " + resourceId + ": " + e);
		}
	}
}
