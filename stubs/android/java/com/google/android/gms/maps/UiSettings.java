/*
 * Stand-in for Google Play services maps: UiSettings. The settings are accepted and change
 * nothing, since no map is drawn.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
