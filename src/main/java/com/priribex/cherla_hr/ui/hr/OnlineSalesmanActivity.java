/*
 * Shows online salesmen as markers on a map, fetched through a Retrofit call each time the
 * activity starts and whenever the user picks Refresh. The map is loaded asynchronously, so a list
 * that arrives before onMapReady is kept in pendingList, and onMapReady draws it. Each draw clears
 * the old markers, sets the title to the head count, and fits the camera to all markers.
 */
package com.priribex.cherla_hr.ui.hr;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.custom.date.AppDate;
import com.priribex.cherla_hr.data.network.ApiClient;
import com.priribex.cherla_hr.data.network.ApiInterface;
import com.priribex.cherla_hr.data.network.model.OnlinePerson;
import com.priribex.cherla_hr.utils.AppConstants;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnlineSalesmanActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Menu item ID for the Refresh entry added in code, matched in onOptionsItemSelected.
     */
    private static final int ACTION_REFRESH = 55;
    private static final String TAG = OnlineSalesmanActivity.class.getSimpleName();

    private ActionBar actionBar;

    /**
     * Null until onMapReady runs; showOnlineSalesmen checks this to decide whether to draw now or
     * defer.
     */
    private GoogleMap mMap;
    // Salesmen that arrived before the map was ready; onMapReady places them.
    private List<OnlinePerson> pendingList;
    // Default camera position shown before any salesman is placed on the map.
    private LatLng mDefaultLocation = new LatLng(23.41111, 78.622545);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.zero_online);
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called once the map is ready, which may be after the first list has
        // already arrived.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        //enable the my-location button
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Set the map's camera position to the default location.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, 5));
        // A list that arrived before the map was ready is drawn here, after the default camera
        // move, so the fitted view wins.
        if (pendingList != null) {
            showOnlineSalesmen(pendingList);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getOnlineSalesman();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is shown, so the check stops Refresh from
        // being added more than once.
        if (menu.findItem(ACTION_REFRESH) == null) {
            MenuItem menuItem = menu.add(Menu.NONE, ACTION_REFRESH, 2, getString(R.string.refresh));
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case ACTION_REFRESH:
                getOnlineSalesman();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showOnlineSalesmen(List<OnlinePerson> list) {
        if (mMap == null) {
            pendingList = list;
            return;
        }
        // Clearing first stops markers from earlier fetches from piling up.
        mMap.clear();
        // For example, three people give the title "3 " followed by the online string; an empty
        // list shows 0.
        actionBar.setTitle(list.size() + " " + getString(R.string.online));
        LatLng latLng;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (OnlinePerson person : list) {
            latLng = new LatLng(person.getLatitude(), person.getLongitude());
            // Parses the person's timestamp with an ISO-style pattern and shows only its time part
            // as the marker snippet.
            AppDate appDate = new AppDate("yyyy-MM-dd'T'HH:mm:ss", person.getTime());
            String time = appDate.getTime();
            mMap.addMarker(new MarkerOptions()
                    .title(person.getName())
                    .position(latLng)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_person_marker))
                    .snippet(time));
            bounds.include(latLng);
        }
        // LatLngBounds.Builder.build throws when no point was included, so an empty list leaves
        // the camera where it is.
        if (!list.isEmpty()) {
            // The 10-pixel padding keeps edge markers from sitting on the map border.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 10));
        }
    }

    private void getOnlineSalesman() {
        // Offline, the user gets an error toast and the map keeps whatever it last showed.
        if (!NetworkUtils.isConnected(this)) {
            ToastMessage.onToast(this, getString(R.string.error_no_internet_connection), ToastMessage.ERROR);
            return;
        }
        final ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Sends AppConstants.REQUEST_ONLINE as the request value; the result arrives on the
        // callback below.
        Call<List<OnlinePerson>> call = apiService.onlineSalesman(AppConstants.REQUEST_ONLINE);
        call.enqueue(new Callback<List<OnlinePerson>>() {
            @Override
            public void onResponse(Call<List<OnlinePerson>> call, Response<List<OnlinePerson>> response) {
                List<OnlinePerson> onlineSalesmen = response.body();
                // body is null for unsuccessful responses
                if (onlineSalesmen != null) {
                    showOnlineSalesmen(onlineSalesmen);
                }
            }

            @Override
            public void onFailure(Call<List<OnlinePerson>> call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
            }
        });
    }
}
