/*
 * Stand-in for Google Play services maps: GoogleMap. It keeps its markers and shows each as a
 * text row (title, then snippet) in the view of the SupportMapFragment that owns it. The camera
 * calls are accepted and do nothing, since no map is drawn.
 */
package com.google.android.gms.maps;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LinearLayout rows;

    GoogleMap() {
    }

    /**
     * Called by the fragment when its view is made (rows) or destroyed (null).
     */
    void setRows(LinearLayout rows) {
        this.rows = rows;
        if (rows != null) {
            rows.removeAllViews();
            for (Marker marker : markers) {
                addRow(marker);
            }
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        if (rows != null) {
            addRow(marker);
        }
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
        if (rows != null) {
            rows.removeAllViews();
        }
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    private void addRow(Marker marker) {
        TextView row = new TextView(rows.getContext());
        String text = marker.getTitle();
        if (marker.getSnippet() != null) {
            text = text + "\n" + marker.getSnippet();
        }
        row.setText(text);
        int padding = (int) (16 * rows.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        rows.addView(row);
    }
}
