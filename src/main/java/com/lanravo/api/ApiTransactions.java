package com.lanravo.api;

import android.content.Context;

/**
 * Process-wide singleton set up for the payment API; every getInstance call re-checks auth and
 * refreshes the Lanravo headers.
 */
public class ApiTransactions extends ApiCommon {

    private static ApiTransactions sInstance = null;

    public static ApiTransactions getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiTransactions();
            sInstance.ApiSetup(1, context);
        }
        sInstance.checkAuth();
        sInstance.refreshHeaders();
        return sInstance;
    }

    /**
     * Rebuilds with setup type 1, only once an instance already exists.
     */
    public void refreshServerUrl(Context context) {
        if(sInstance != null) {
            sInstance.ApiSetup(1, context);
        }
    }
}
