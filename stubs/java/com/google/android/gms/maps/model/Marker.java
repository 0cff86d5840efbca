// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

/**
 * A marker on the map, made by GoogleMap.addMarker. The same object is given to the map's
 * OnMarkerClickListener. Without an icon it shows a red pin.
 */
public final class Marker {

	private static final BitmapDescriptor DEFAULT_ICON = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);

	private final List<Marker> owner;
	private final Runnable onChange;
	private final String title;
	private final String snippet;
	private final boolean flat;
	private LatLng position;
	private Object tag;
	private BitmapDescriptor icon;
	private float rotation;
	private float alpha = 1f;
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private float infoWindowAnchorU = 0.5f;
	private float infoWindowAnchorV = 0f;

	/**
	 * Made by GoogleMap: owner is the map's list of markers, which remove() leaves, and onChange
	 * redraws the map.
	 */
	public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange) {
		this.owner = owner;
		this.onChange = onChange;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.flat = options.flat;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latLng) {
		this.position = latLng;
		onChange.run();
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		onChange.run();
	}

	/** Degrees clockwise about the anchor. */
	public void setRotation(float rotation) {
		this.rotation = rotation;
		onChange.run();
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
		onChange.run();
	}

	/** The point of the icon, as fractions of its width and height, that sits on the position. */
	public void setAnchor(float anchorU, float anchorV) {
		this.anchorU = anchorU;
		this.anchorV = anchorV;
		onChange.run();
	}

	/** Kept only: the stand-in map shows no info windows. */
	public void setInfoWindowAnchor(float anchorU, float anchorV) {
		this.infoWindowAnchorU = anchorU;
		this.infoWindowAnchorV = anchorV;
	}

	public void remove() {
		owner.remove(this);
		onChange.run();
	}

	/** Used by the stand-in map view: draws the icon with its anchor at (x, y). */
	public void draw(Canvas canvas, Context context, float x, float y) {
		Bitmap bitmap = (icon != null ? icon : DEFAULT_ICON).getBitmap(context);
		if (bitmap == null) return;
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255));
		canvas.save();
		canvas.translate(x, y);
		canvas.rotate(rotation);
		canvas.drawBitmap(bitmap, -anchorU * bitmap.getWidth(), -anchorV * bitmap.getHeight(), paint);
		canvas.restore();
	}
}
