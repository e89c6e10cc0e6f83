/*
 * Keeps one process-wide client set up for the user API. The first getInstance builds it and loads
 * user preferences, and every later call re-checks auth and re-reads the game id into both
 * interceptors.
 */
package com.lanravo.api;

import android.content.Context;

public class ApiClient extends ApiCommon {

    private static ApiClient sInstance = null;

    public static ApiClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiClient();
            sInstance.ApiSetup(0, context);
            sInstance.initPref();
        }
        sInstance.checkAuth();
        sInstance.refreshHeaders();
        sInstance.refreshOAuthHeaders();

        return sInstance;
    }

    public void refreshServerUrl(Context context) {
        if(sInstance != null) {
            sInstance.ApiSetup(0, context);
        }
    }
}
