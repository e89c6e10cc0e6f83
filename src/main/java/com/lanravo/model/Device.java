/*
 * Captures a one-time snapshot of device state and exposes it as final fields and as a React
 * Native map. The snapshot holds a stored device UUID, whether the active network is Wi-Fi, a root
 * check, and which location providers are enabled. Each getDevice call builds a fresh snapshot, so
 * the values reflect the moment of that call. A separate static helper reports plain connectivity
 * without building a snapshot.
 */
package com.lanravo.model;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.util.RootUtil;
import com.lanravo.util.LanravoPreferences;

import java.util.List;

public class Device {

  public final String id;
  public final boolean wifi;
  public final boolean rooted;
  public final boolean gps;
  public final boolean network_location;
  public final boolean location_services;
  public final boolean mock_location;

  private Device(@NonNull Context context) {

    location_services = true;
    mock_location = false;

    id = LanravoPreferences.instance(context).getDeviceUUID();

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // Wi-Fi counts only when an active network exists, is connected and is of Wi-Fi type; with no
    // active network this is false.
    wifi = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

    rooted = RootUtil.isDeviceRooted(context);

    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Passing true lists only enabled providers, so a disabled GPS leaves gps false even when the
    // hardware is present.
    List<String> providers = locationManager.getProviders(true);
    boolean gpsFound = false;
    boolean networkFound = false;
    for(String provider : providers) {
      if("gps".equals(provider)){
        gpsFound = true;
      }
      if("network".equals(provider)){
        networkFound = true;
      }
    }
    gps = gpsFound;
    network_location = networkFound;
  }

  public static Device getDevice(@NonNull Context context) {

    return new Device(context);
  }

  /**
   * The keys mirror the field names, including the snake_case ones, so the JavaScript side reads
   * the same names.
   */
  public WritableNativeMap getMap() {
    WritableNativeMap map = new WritableNativeMap();
    map.putString("id", id);
    map.putBoolean("wifi", wifi);
    map.putBoolean("rooted", rooted);
    map.putBoolean("gps", gps);
    map.putBoolean("network_location", network_location);
    map.putBoolean("location_services", location_services);
    map.putBoolean("mock_location", mock_location);
    return map;
  }

  /**
   * Function to check if a user is connected to the network
   */
  public static boolean getNetworkConnectionState(@NonNull Context context) {
    // Stays false when there is no active network.
    boolean connectionState = false;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if (activeNetwork != null // connected to the internet
            && activeNetwork.isConnected()) {
      connectionState = activeNetwork.isConnected();
    }
    return connectionState;
  }
}
