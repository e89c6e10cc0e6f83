package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * Replay settings from GET /v1/settings/replay, kept in the preferences as JSON. Shared replay
 * links are built under the share base URL.
 */
public class ReplaySettings {

    @Expose
    private String shareBaseUrl;

    /**
     * Null when the reply omits the share base URL; Gson leaves absent fields null.
     */
    public String getShareBaseUrl() {
        return shareBaseUrl;
    }

    @Override
    public String toString() {
        return "ReplaySettings{shareBaseUrl=" + shareBaseUrl + "}";
    }
}
