// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A marker icon, made by BitmapDescriptorFactory: a bitmap, a drawable resource (decoded when
 * first drawn) or a pin of a hue.
 */
public final class BitmapDescriptor {

	private final float hue;
	private final int resourceId;
	private Bitmap bitmap;

	BitmapDescriptor(float hue, int resourceId, Bitmap bitmap) {
		this.hue = hue;
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	Bitmap getBitmap(Context context) {
		if (bitmap == null) {
			if (resourceId != 0) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			} else {
				bitmap = pin(context, hue);
			}
		}
		return bitmap;
	}

	/** A round pin of the hue with its tip at the bottom centre. */
	private static Bitmap pin(Context context, float hue) {
		float density = context.getResources().getDisplayMetrics().density;
		int w = Math.max(1, Math.round(22 * density));
		int h = Math.max(1, Math.round(34 * density));
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.HSVToColor(new float[]{((hue % 360f) + 360f) % 360f, 0.85f, 0.9f}));
		float r = w / 2f;
		Path tip = new Path();
		tip.moveTo(w * 0.15f, r * 1.4f);
		tip.lineTo(w / 2f, h);
		tip.lineTo(w * 0.85f, r * 1.4f);
		tip.close();
		c.drawPath(tip, p);
		c.drawCircle(r, r, r - density, p);
		p.setColor(Color.argb(160, 0, 0, 0));
		c.drawCircle(r, r, r / 3f, p);
		return b;
	}
}
