/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage: Google's push service can't be reached
 * here, so a push is a plain value holding its sender and data map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
