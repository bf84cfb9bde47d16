/*
 * Stand-in for Google Play services maps: OnMapReadyCallback, called by SupportMapFragment
 * once its map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
