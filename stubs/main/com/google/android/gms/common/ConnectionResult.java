/*
 * Stand-in for Google Play services, which need the Play services app and its map renderer on a
 * device. Only the members this app calls; see README.md.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
