// Stand-in for the Google Maps SDK (a renderer that can't run here without Play services).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    private BitmapDescriptor icon = new BitmapDescriptor(0f);

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** The hue the map draws the marker in. */
    public float getHue() {
        return icon.hue;
    }
}
