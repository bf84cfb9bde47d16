/*
 * Stand-in for Google Play services location: FusedLocationProviderClient. getLastLocation
 * answers with the platform LocationManager's last known fix.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    /**
     * Providers asked in turn: GPS, network, fused ("fused" is LocationManager.FUSED_PROVIDER
     * from API 31), then passive.
     */
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            "fused",
            LocationManager.PASSIVE_PROVIDER
    };

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The first last known fix of the providers above, or null when none has one. Like the real
     * client it needs the location permission: without it LocationManager throws
     * SecurityException.
     */
    public Task<Location> getLastLocation() {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        if (locationManager != null) {
            for (String provider : PROVIDERS) {
                location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    break;
                }
            }
        }
        return Tasks.forResult(location);
    }
}
