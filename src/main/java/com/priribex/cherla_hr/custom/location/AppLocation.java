package com.priribex.cherla_hr.custom.location;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.priribex.cherla_hr.utils.LocationAddress;

/**
 * Location helpers shared by the screens.
 */
public class AppLocation {

    /**
     * Resolves the address for a latitude/longitude pair off the main thread
     * and shows it in the given view. Execute it with the latitude, then the longitude.
     */
    public static class AddressBackgroundTask extends AsyncTask<Double, Void, String> {

        private Context context;
        private TextView tvAddress;

        public AddressBackgroundTask(Context context, TextView tvAddress) {
            this.context = context;
            this.tvAddress = tvAddress;
        }

        @Override
        protected String doInBackground(Double... params) {

            double latitude = params[0];
            double longitude = params[1];

            // getAddress blocks during the lookup, which is why it runs here.
            return LocationAddress.getAddress(context, latitude, longitude);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            tvAddress.setText(result);
        }
    }
}
