/*
 * Stand-in for Google Play services, which need the Play services app and its map renderer on a
 * device. Only the members this app calls; see README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
