/*
 * Holds a longitude and latitude pair that compares and hashes by the exact values of both.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

/**
 * Serializable map point. The constructor takes longitude first, then latitude.
 */
public class GeoPoint implements Serializable {

    private double lng;
    private double lat;

    public GeoPoint(double lng, double lat) {
        this.lng = lng;
        this.lat = lat;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoPoint that = (GeoPoint) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
        // bit-based hash below.
        return Double.compare(that.lat, lat) == 0 && Double.compare(that.lng, lng) == 0;
    }

    @Override
    public int hashCode() {
        // Each double's 64 bits are folded to 32 by an xor of the two halves; the longitude's
        // result is then multiplied by 31 and added to the latitude's.
        long bits = Double.doubleToLongBits(lng);
        int result = (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(lat);
        return 31 * result + (int) (bits ^ (bits >>> 32));
    }
}
