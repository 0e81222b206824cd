/*
 * Stand-in for Google Maps' GoogleMap (Google Play services, which no public registry serves).
 * MGMapViewActivity only receives it in onMapReady and calls no member, so it holds nothing.
 */
package com.google.android.gms.maps;

public final class GoogleMap {
	GoogleMap() {
	}
}
