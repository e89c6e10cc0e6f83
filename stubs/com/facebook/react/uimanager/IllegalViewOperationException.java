// Stand-in for React Native's IllegalViewOperationException: React Native's UI manager can't run
// under Robolectric; thrown when no view is registered under a tag.
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {

    public IllegalViewOperationException(String message) {
        super(message);
    }
}
