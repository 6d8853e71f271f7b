/*
 * The SHARE action never shows a screen and finishes as soon as it has looked for a fix. Any other
 * action shows the latitude and longitude of the GEOPOINT extra as large padded text.
 */
package com.ixrero.vkchat.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;

import org.holoeverywhere.widget.TextView;

/**
 * A location without a map: "SHARE" returns the device's last known location as "lat" and "lng"
 * (cancelled when it knows none); "SHOW" shows the coordinates of the "GEOPOINT" extra.
 */
public class LocationPickerActivity extends CompatRoboActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("SHARE".equals(getIntent().getAction())) {
            Location last = null;
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers. Each provider's last fix is
            // compared by time and the most recent wins: a fix with time 5000 beats one with time
            // 3000.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last != null) {
                // Both coordinates go back as doubles.
                setResult(RESULT_OK, new Intent().putExtra("lat", last.getLatitude()).putExtra("lng", last.getLongitude()));
            }
            finish();
        } else {
            // The non-SHARE path expects the GEOPOINT extra to be present, since its getters are
            // called directly.
            GeoPoint geoPoint = (GeoPoint) getIntent().getSerializableExtra("GEOPOINT");
            TextView coordinates = new TextView(this);
            // These are raw values: 20 sp text and 32 px of padding on each side.
            coordinates.setTextSize(20);
            coordinates.setPadding(32, 32, 32, 32);
            coordinates.setText(geoPoint.getLat() + ", " + geoPoint.getLng());
            setContentView(coordinates);
        }
    }
}
