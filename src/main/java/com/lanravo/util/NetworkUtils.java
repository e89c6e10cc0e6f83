package com.lanravo.util;

import android.content.Context;

/**
 * Network state helpers.
 */
public class NetworkUtils {

    /**
     * The same test NetworkStateListener makes: an active network that is connected or connecting.
     */
    public static boolean isNetworkConnected(Context context) {
        // Delegates, so both places always judge connectivity by one test.
        return NetworkStateListener.isNetworkConnected(context);
    }
}
