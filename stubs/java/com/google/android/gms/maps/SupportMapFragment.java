// Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps): the served
// library draws nothing without Google Play services, which no machine here has. Only what
// MapsActivity calls is kept (see stubs/ in the README).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;


/**
 * A fragment holding one GoogleMap, usable from a layout's fragment tag. Its view draws the map's
 * polylines and markers on a plain background (no map tiles) in a Web Mercator projection around
 * the camera target, and passes a tap near a marker to GoogleMap.clickMarker.
 */
public class SupportMapFragment extends Fragment {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private GoogleMap map;

	public SupportMapFragment() {
	}

	private GoogleMap map() {
		if (map == null) map = new GoogleMap();
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapCanvasView view = new MapCanvasView(inflater.getContext(), map());
		map().view = view;
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (map != null) map.view = null;
	}

	/** Hands this fragment's map to the callback on the main thread, after this call returns. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		final GoogleMap googleMap = map();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(googleMap);
			}
		});
	}
}
