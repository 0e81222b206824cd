/*
 * Stand-in for Google Maps' OnMapReadyCallback (Google Play services, which no public registry
 * serves), written from its one caller, MGMapViewActivity: told when the map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
