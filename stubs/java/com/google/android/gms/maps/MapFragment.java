/*
 * Stand-in for Google Maps' MapFragment (Google Play services, which no public registry serves;
 * a map renderer is not rebuilt here). A platform Fragment placed by the <fragment> tag of the
 * layout "map": it shows a plain coloured area where the map would be, and getMapAsync posts the
 * callback to the main thread with a GoogleMap.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(0xFFCFE3C8);
		return view;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}
}
