/*
 * Reverse-geocodes a latitude and longitude into one text block, using the first result's address
 * lines joined by the platform line separator. A lookup error gives the matching error string from
 * resources, and a lookup that finds nothing gives an empty string.
 */
package com.priribex.cherla_hr.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.priribex.cherla_hr.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationAddress {

    public static String getAddress(Context context, double latitude, double longitude) {

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String addressText;
        List<Address> addresses = null;

        try {

            // Asks for at most one result; this call blocks until the geocoder answers.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            addressText = "";

        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            addressText = context.getString(R.string.error_address_operation_failed);

        } catch (IllegalArgumentException illegalArgumentException) {

            addressText = context.getString(R.string.error_invalid_location_used);

        }

        // addresses stays null after either exception, so the error text set above is what gets
        // returned.
        if (addresses != null && addresses.size() > 0) {

            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();

            if (address.getMaxAddressLineIndex() > 0) {
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
            } else {
                try {
                    addressFragments.add(address.getAddressLine(0));
                } catch (Exception e) {
                    // No address line available
                }
            }

            addressText = TextUtils.join(System.getProperty("line.separator"), addressFragments);
        }

        return addressText;
    }

}
