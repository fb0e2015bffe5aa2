// Stand-in for the Google Maps SDK (a renderer that can't run here without Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
