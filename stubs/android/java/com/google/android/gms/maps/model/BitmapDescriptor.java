/*
 * Stand-in for Google Play services maps: BitmapDescriptor, a marker icon. The text rows show
 * no icon, so it only remembers the drawable resource it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
