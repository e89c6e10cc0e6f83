package com.lanravo.mopub.common;

/**
 * This class contains identifiers for the ad types.
 */
public class AdType {
    /**
     * STATIC_NATIVE corresponds to the static Native ad type.
     */
    public static final String STATIC_NATIVE = "json";

    /**
     * VIDEO_NATIVE corresponds to the native Video ad type.
     */
    public static final String VIDEO_NATIVE = "json_video";

    /**
     * HTML corresponds to the HTML ad type.
     */
    public static final String HTML = "html";

    /**
     * MRAID corresponds to the Mobile RichMedia Ad Interface type.
     */
    public static final String MRAID = "mraid";

    /**
     * CUSTOM directs the request to be routed to a custom event.
     */
    public static final String CUSTOM = "custom";

    /**
     * CLEAR corresponds to an ad type telling the SDK no ad is available for that request.
     */
    public static final String CLEAR = "clear";

    /**
     * INTERSTITIAL corresponds to an ad that shows as a full screen advertisement.
     */
    public static final String INTERSTITIAL = "interstitial";

    /**
     * REWARDED_VIDEO corresponds to a rewarded video ad that shows as a full screen advertisement.
     */
    public static final String REWARDED_VIDEO = "rewarded_video";
}
