/*
 * Stand-in for Google Play services maps: CameraUpdate, made by CameraUpdateFactory. No map is
 * drawn, so an update carries nothing.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
