/*
 * A plain stand-in for Google Play services' GooglePlayServicesNotAvailableException, since no
 * registry here serves it; the maps stand-in declares it and never throws it.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        // Unlike the Play services class, no errorCode field is kept.
        super("Google Play services not available: " + errorCode);
    }
}
