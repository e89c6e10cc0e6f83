/*
 * Estimates connection quality by timing a HEAD request to "/status/available" on the game URL and
 * passes the result to a React Native callback as a map of "ping" in milliseconds and "isWifi".
 * The timeout and the disconnect value are fixed once in the static initializer from a client
 * property. mPingTime is shared instance state that each check overwrites, except after a
 * malformed URL, when the previous value (0 at first) is reported.
 */
package com.lanravo.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.LanravoPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

/**
 * This class provides access the estimation of the current connection strength by taking the time
 * it takes to ping our server
 */
public class NetworkConnectivityManager {
    public static final String MAX_LATENCY_CLIENT_PROPERTY = "sync_rttb_min_ping_strength_millis";
    private static int MAX_LATENCY_DEFAULT = 3000;
    public static final int MAX_LATENCY_TIME_MILLIS;
    private static final int LATENCY_DISCONNECT;

    private static final String UTF_8 = "UTF-8";
    private static final String HEAD = "HEAD";
    private static final String PING = "ping";
    private static final String IS_WIFI = "isWifi";
    private static final String RESPONSE = "Response:";

    static
    {
        int newValue = LanravoPreferences.getIntClientProperty(MAX_LATENCY_CLIENT_PROPERTY);
        // A result of -1 falls back to the 3000 ms default.
        if(newValue==-1){
            newValue = MAX_LATENCY_DEFAULT;
        }
        // Adds 500 ms of slack; with the default the timeout becomes 3500 ms.
        newValue+=500;
        MAX_LATENCY_TIME_MILLIS = newValue;
        // Squaring puts the failure value far above any timed ping, e.g. 3500 * 3500 = 12,250,000
        // ms; it stays within int only while the adjusted value is at most 46340.
        LATENCY_DISCONNECT = MAX_LATENCY_TIME_MILLIS*MAX_LATENCY_TIME_MILLIS;
    }

    private long mPingTime;

    protected static NetworkConnectivityManager instance;
    public static NetworkConnectivityManager getInstance()
    {
        if(instance == null)
        {
            synchronized (NetworkConnectivityManager.class)
            {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if(instance == null)
                {
                    instance = new NetworkConnectivityManager();
                }
            }
        }

        return instance;
    }

    private NetworkConnectivityManager()
    {
        //do nothing
    }

    private boolean isWifi()
    {
        // Uses HomeActivity's context, so the activity must exist when a check runs; a missing
        // active network counts as not Wi-Fi.
        final ConnectivityManager connMgr = (ConnectivityManager) HomeActivity.getHomeActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = connMgr.getActiveNetworkInfo();
        return wifi != null && wifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void executeRequest(URL lanravoGameUrl) throws IOException
    {
        long startTime = System.currentTimeMillis();


        HttpURLConnection conn = (HttpURLConnection) lanravoGameUrl.openConnection();
        conn.setReadTimeout(MAX_LATENCY_TIME_MILLIS/* milliseconds */);
        conn.setConnectTimeout(MAX_LATENCY_TIME_MILLIS/* milliseconds */);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // HEAD asks only for headers, so the body read afterwards is normally empty; the request
        // exists just to be timed.
        conn.setRequestMethod(HEAD);
        conn.connect();

        InputStream is = conn.getInputStream();

        String result = convertStreamToString(is);

        Log.d(RESPONSE, result);

        // The elapsed time covers connecting, the response and reading the stream.
        mPingTime = (System.currentTimeMillis() - startTime);
    }

    public void checkSignalStrengthWithPing(@NonNull Callback callback)
    {
        final String lanravoGameUrl = LanravoPreferences.instance(HomeActivity.getHomeActivity()).getLanravoGameUrl();
        //Ping our server to see how long it takes to respond

        try
        {
            URL baseUrl = new URL(lanravoGameUrl);
            URL pingUrl = new URL(baseUrl, "/status/available");
            executeRequest(pingUrl);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Timeouts and other I/O failures are reported as the disconnect value instead of a
            // measured time.
            mPingTime = LATENCY_DISCONNECT;
        }


       // The callback runs on every path, including after a failure.
       callback.invoke(asWritableMap(mPingTime, isWifi()));
    }

    private String convertStreamToString(java.io.InputStream is)
    {
        // "\\A" matches only the start of input, so next() returns the whole stream as one token;
        // an empty stream yields "".
        Scanner s = new Scanner(is, UTF_8).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private WritableMap asWritableMap(long mPingTime, boolean isWifi) {

        WritableMap result = new WritableNativeMap();
        // The cast is lossless here because even the disconnect value fits in int.
        result.putInt(PING, (int) mPingTime);
        result.putBoolean(IS_WIFI, isWifi);
        return result;
    }
}
