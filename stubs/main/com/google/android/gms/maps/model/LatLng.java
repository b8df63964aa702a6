/*
 * Stand-in for Google Play services, which need the Play services app and its map renderer on a
 * device. Only the members this app calls; see README.md.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
