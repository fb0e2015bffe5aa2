// Stand-in for the Google Maps SDK's map (a renderer that can't run here without Play services).
// Markers are rows of text in the map fragment's view; the my-location layer is a button row.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.location.Location;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    private final LinearLayout view;
    private final Button myLocationButton;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private LatLng cameraTarget;
    private float cameraZoom;

    GoogleMap(LinearLayout view) {
        this.view = view;
        myLocationButton = new Button(view.getContext());
        myLocationButton.setText("\u25ce");
        myLocationButton.setOnClickListener(v -> {
            if (myLocationButtonClickListener != null) {
                myLocationButtonClickListener.onMyLocationButtonClick();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        TextView row = new TextView(view.getContext());
        row.setText(marker.getTitle());
        row.setBackgroundColor(Color.HSVToColor(new float[]{options.getHue(), 0.35f, 1f}));
        row.setOnClickListener(v -> {
            // As with the SDK, a listener returning true suppresses the default. Otherwise this
            // stub only recentres the camera at the current zoom, and it shows no info window.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraZoom));
            }
        });
        view.addView(row);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        boolean located = myLocationButton.getParent() != null;
        view.removeAllViews();
        if (located) {
            view.addView(myLocationButton, 0);
        }
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    /**
     * Unlike the SDK, which throws SecurityException without location permission, this stub checks
     * no permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && myLocationButton.getParent() == null) {
            view.addView(myLocationButton, 0);
        } else if (!enabled) {
            view.removeView(myLocationButton);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** Kept for the SDK's shape: no position dot is drawn here, so it is never called. */
    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
    }
}
