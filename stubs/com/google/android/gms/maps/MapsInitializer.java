/*
 * A plain stand-in for Google Play services' MapsInitializer, since no registry here serves it.
 * There is no map renderer here: a location shows as its coordinates, so there is nothing to
 * prepare and initialize never throws.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {

    /**
     * Play services sets up the map factories here; this stub does nothing.
     */
    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
    }
}
