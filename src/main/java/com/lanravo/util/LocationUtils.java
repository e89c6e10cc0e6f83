/*
 * Gets the device position as a "latitude,longitude,UTC time" string and checks whether location
 * is turned on. The constructor starts a one-shot location request right away. getLocation then
 * picks the newest last-known fix across all providers; when there is none, it asks for a fresh
 * update and returns null, so a later call may find one. Updates are delivered on one background
 * looper shared by all instances, and a one-second timer lets a caller's callback run even if no
 * fix arrives.
 */
package com.lanravo.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LocationUtils {


    /**
     * Fix times are formatted as ISO 8601 in UTC, so a fix at epoch 0 becomes
     * 1970-01-01T00:00:00Z. The zone is set once in the static block.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT;

    static {
        ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private Context context;
    private LocationManager locationManager;
    /**
     * Static, so every instance shares one background thread, created on the first update request.
     */
    private static Handler sHandler;

    public LocationUtils(final Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startLocationUpdates(null);
    }

    public void startLocationUpdates(final Runnable onReceiveLocation) {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("com.lanravo.sdk.location");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }

        // A single-element array lets the listener and the timer task share a mutable flag. Once
        // the timer sets it, a fix that arrives later does not run the callback a second time.
        final boolean[] didCancel = new boolean[]{false};

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                String isoDate = ISO_DATE_FORMAT.format(new Date(location.getTime()));
                String data = String.format("%.6f,%.6f,%s", location.getLatitude(), location.getLongitude(), isoDate);

                ContraUtils.log(getClass().getSimpleName(), "i", String.format("Received Location: %s", data));
                if (onReceiveLocation != null && !didCancel[0]) {
                    onReceiveLocation.run();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        ContraUtils.log(getClass().getSimpleName(), "i", "Request single location update");
        // Asks for one fix at medium power and accuracy, delivered on the shared background looper
        // rather than the caller's thread.
        locationManager.requestSingleUpdate(criteria, locationListener, sHandler.getLooper());

        // Fires once after 1000 ms no matter what happened. With a callback, it marks the request
        // as cancelled and runs the callback, so the caller never waits on a fix that may not
        // come.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (onReceiveLocation != null) {
                    didCancel[0] = true;
                    onReceiveLocation.run();
                }
            }
        }, 1000);
    }

    public String getLocation() {
        List<String> providers = locationManager.getAllProviders();
        Location bestLoc = null;
        long bestTime = 0;
        // Keeps the fix with the largest timestamp and skips providers with no fix: fixes at times
        // 500 and 900 from two providers yield the one at 900.
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && location.getTime() > bestTime) {
                bestLoc = location;
                bestTime = location.getTime();
            }
        }

        if (bestLoc != null) {
            String isoDate = ISO_DATE_FORMAT.format(new Date(bestLoc.getTime()));
            ContraUtils.log("LocationUtils", "i", String.format("Fetching new location %.6f %.6f %s",
                    bestLoc.getLatitude(), bestLoc.getLongitude(), isoDate));

            // Locale.US keeps the decimal separator a dot, so the fields stay comma-separated,
            // e.g. 1.500000,-2.250000 followed by the time.
            return String.format(Locale.US, "%.6f,%.6f,%s", bestLoc.getLatitude(), bestLoc.getLongitude(), isoDate);
        } else {
            // No provider has a fix yet, so this requests one without a callback and returns null.
            startLocationUpdates(null);
            return null;
        }
    }

    /**
     *  Are any of the location managers enabled?
     *
     *  A machine can have a location manager without the phone location setting
     *  being turned on so we check both
     */
    public boolean isLocationManagerEnabled() {

        // Emulators are reported as enabled without checking providers or settings.
        if (AppUtils.isEmulator()) {
            return true;
        }

        boolean locationManagerOn = false;
        List<String> lmList = locationManager.getAllProviders();
        for (String lm : lmList) {
            ContraUtils.log("LocationUtils", "d", String.format("%s Location Enabled: %B"
                    , lm, locationManager.isProviderEnabled(lm)));

            // Becomes true if any single provider is enabled.
            locationManagerOn = locationManagerOn |  locationManager.isProviderEnabled(lm);
        }

        try {
            // The system location mode overrides the provider check: mode off forces false even
            // when providers report enabled. If reading the setting throws, the provider result
            // stands.
            int providersAllowed = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Providers allowed : %d", providersAllowed));
            if (providersAllowed == Settings.Secure.LOCATION_MODE_OFF) {
                locationManagerOn = false;
            }
        }
        catch (Exception e) {

           // Fall back to the providers check alone
        }

        return locationManagerOn;
    }
}
