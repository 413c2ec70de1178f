/*
 * A listener shared by the AdView and NativeAds tests that turns every callback into a string
 * event. Tests can then poll or count events by prefix from any thread.
 */
package com.fenvezo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Records the listener callbacks, which arrive on the main and on background threads. */
public class RecordingListener implements AdViewListener, NativeAdsListener {
    /**
     * Failures keep their message after the name, so each event's text also holds the failure
     * reason.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public void onAdReady() {
        events.add("onAdReady");
    }

    /**
     * Both onAdReady overloads record the same string, so tests count them alike whether the ad
     * data came with it or not.
     */
    public void onAdReady(JSONObject adsData) {
        events.add("onAdReady");
    }

    public void onAdSwitch() {
        events.add("onAdSwitch");
    }

    public void onAdShow() {
        events.add("onAdShow");
    }

    public void onAdClick() {
        events.add("onAdClick");
    }

    public void onAdFailed(String msg) {
        events.add("onAdFailed " + msg);
    }

    public void onAdDismissed() {
        events.add("onAdDismissed");
    }

    /**
     * Matches by prefix, so "onAdFailed" counts every failure whatever its message.
     */
    public int count(String event) {
        // Iterating a synchronized list needs its lock held, or callbacks on other threads could
        // change the list mid-loop.
        synchronized (events) {
            int n = 0;
            for (String e : events) {
                if (e.startsWith(event)) {
                    n++;
                }
            }
            return n;
        }
    }

    public boolean has(String event) {
        return count(event) > 0;
    }
}
