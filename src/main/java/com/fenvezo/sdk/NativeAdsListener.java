package com.fenvezo.sdk;

import org.json.JSONObject;

/**
 * @description callbacks for native advertisement results.
 *
 */

public interface NativeAdsListener {
    /**
     * NativeAdsBridge always passes null here, so read the ad through the NativeAds getters.
     */
    void onAdReady(JSONObject adsData);
    /**
     * Posted to the main thread; reason is the string given to dispatchAdFailed.
     */
    void onAdFailed(String reason);
}
