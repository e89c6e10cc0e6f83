package com.lanravo.model;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

/**
 * A promo code, as the promos endpoints and the JS "promo code granted" event carry it.
 */
public class PromoCode {

    private static final String CODE = "code";

    @Expose
    private String code;

    /**
     * Instances come only from createFromReadableMap or JSON parsing.
     */
    private PromoCode() {
    }

    public String getCode() {
        return code;
    }

    /**
     * Builds a promo code from a React Native bridge map; an absent or null code gives null.
     */
    @Nullable
    public static PromoCode createFromReadableMap(@Nullable ReadableMap map) {
        if (map == null) return null;

        PromoCode promoCode = new PromoCode();
        // A map without a code, or with a null one, still gives a PromoCode, whose code is null.
        promoCode.code = map.hasKey(CODE) && !map.isNull(CODE) ? map.getString(CODE) : null;
        return promoCode;
    }
}
