// Stand-in for Google Maps v2 com.google.android.gms.maps.model.Marker (not served): the
// position and title it was added with, and whether its info window was shown.
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;
    public final String title;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
