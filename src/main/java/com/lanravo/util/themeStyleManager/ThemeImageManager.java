/*
 * Looks up theme image strings by fixed key through ReactStyleManagerModule.getImageUrlByKey and
 * returns them unchanged. Each getter wraps one lookup. An IOException or JSONException becomes a
 * printed stack trace and a null return, so callers must handle null. Other exceptions are not
 * caught and reach the caller.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;

import com.lanravo.react.ReactStyleManagerModule;

import java.io.IOException;

import org.json.JSONException;

class ThemeImageManager {
    /**
     * Key backgroundImage. The returned string is passed through without any check of its form,
     * and the catch leaves url as null so the single return covers both paths.
     */
    static String getBackgroundImage(Context context) {
        String url;
        try {
            url = ReactStyleManagerModule.getImageUrlByKey(
                    "backgroundImage",
                    context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }

    /**
     * Key prizeViewZImage. The lookup runs on every call, because nothing is cached here.
     */
    static String getPrizeViewZImage(Context context) {
        String url;
        try {
            url = ReactStyleManagerModule.getImageUrlByKey(
                    "prizeViewZImage",
                    context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }

    /**
     * Key prizeViewCashImage, using the same lookup-or-null pattern.
     */
    static String getPrizeViewCashImage(Context context) {
        String url;
        try {
            url = ReactStyleManagerModule.getImageUrlByKey(
                    "prizeViewCashImage",
                    context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }

    /**
     * Key prizeViewLiveEventImage. Like the rest, failure is reported only through
     * printStackTrace.
     */
    static String getPrizeViewLiveEventImage(Context context) {
        String url;
        try {
            url = ReactStyleManagerModule.getImageUrlByKey(
                    "prizeViewLiveEventImage",
                    context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }

    /**
     * The bracket getters use keys separate from the prize-view ones, so the two sets can resolve
     * to different strings.
     */
    static String getBracketPrizeViewZImage(Context context) {
        String url;
        try {
            url = ReactStyleManagerModule.getImageUrlByKey(
                    "bracketPrizeViewZImage",
                    context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }

    /**
     * Key bracketPrizeViewCashImage, using the same lookup-or-null pattern.
     */
    static String getBracketPrizeViewCashImage(Context context) {
        String url;
        try {
            url = ReactStyleManagerModule.getImageUrlByKey(
                    "bracketPrizeViewCashImage",
                    context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }

    /**
     * Key bracketPrizeViewLiveEventImage, the last getter, with the same null-on-failure handling.
     */
    static String getBracketPrizeViewLiveEventImage(Context context) {
        String url;
        try {
            url = ReactStyleManagerModule.getImageUrlByKey(
                    "bracketPrizeViewLiveEventImage",
                    context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }
}
