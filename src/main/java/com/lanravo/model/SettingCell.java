package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * One game setting from GET /v1/settings, a key with its value as text.
 */
public class SettingCell {

    /**
     * Gson fills both fields from the reply; either is null when it is omitted.
     */
    @Expose
    private String key;
    @Expose
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
