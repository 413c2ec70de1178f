/*
 * Robolectric tests for NativeAds. An inventory served through TestHost supplies the reply for
 * each slot, and each test records listener callbacks and checks the getters that read the first
 * ad of the reply. They also check the impression and click requests that reach the host,
 * refreshing with a new size, dropping a pending callback in onDestroy, and the three failure
 * messages. Callbacks are collected in a synchronized list, because the tests poll it while
 * replies arrive on other threads.
 */
package com.fenvezo.sdk;

import static com.fenvezo.sdk.TestHost.idleUntil;
import static com.fenvezo.sdk.TestHost.requestsContaining;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {
    /**
     * The click monitor URL carries two placeholders, so the test can see the absolute and the
     * relative touch coordinates filled in.
     */
    static final String FIRST = "{\"type\": 4, \"native_material\": {\"id\": \"n1\", \"title\": \"First\","
            + " \"titles\": [\"Other\"], \"description\": \"Desc\", \"descriptions\": [\"Desc\", \"More\"],"
            + " \"image_url\": \"http://media.adserver.example/n1.png\", \"ext_image_url\": [\"http://media.adserver.example/x.png\"],"
            + " \"logo_url\": \"http://media.adserver.example/logo.png\", \"app_name\": \"App\","
            + " \"image_size\": {\"width\": 600, \"height\": 300}, \"interaction_type\": 1,"
            + " \"click_url\": [\"http://ads.adserver.example/landing-n1.html\"],"
            + " \"impression_log_url\": [\"http://ads.adserver.example/imp?ad=n1\"],"
            + " \"click_monitor_url\": [\"http://ads.adserver.example/click?ad=n1&abs=__ABSOLUTE_COORD__&rel=__RELATIVE_COORD__\"]}}";
    static final String SECOND = "{\"type\": 4, \"native_material\": {\"id\": \"n2\", \"title\": \"Second\","
            + " \"interaction_type\": 2, \"impression_log_url\": [\"http://ads.adserver.example/imp?ad=n2\"]}}";
    /**
     * Slot "native-1" returns two ads so that the getters can be shown to read only the first.
     * "empty" gives an empty list, and "banner-slot" returns an ad of another type.
     */
    static final String INVENTORY = "{\"native-1\": [" + FIRST + ", " + SECOND + "], \"empty\": [],"
            + " \"banner-slot\": [{\"type\": 1, \"html_snippet\": \"x\"}]}";

    final Activity activity = TestHost.hostActivity();
    /**
     * Each entry is a callback name. onAdReady gets " on main" appended when it ran on the main
     * looper, so its thread is part of what the tests assert.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Reassigned by every load() call, so a test that loads twice only keeps the latest instance.
     */
    NativeAds ads;

    void load(String slot) throws Exception {
        ads = new NativeAds(activity, slot);
        ads.setListener(new NativeAdsListener() {
            public void onAdReady(JSONObject adsData) {
                events.add("onAdReady" + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }

            public void onAdFailed(String reason) {
                events.add("onAdFailed " + reason);
            }
        });
        // Blocks until the first callback arrives. Later callbacks may still come after this
        // returns.
        idleUntil("the native reply", () -> !events.isEmpty());
    }

    @Test
    public void theGettersGiveTheFirstAdOfTheReply() throws Exception {
        TestHost.serve(INVENTORY);
        load("native-1");

        assertEquals("[onAdReady on main]", events.toString());
        // Native requests ask for need_render 0.
        assertTrue(requestsContaining("host=ads.adserver.example slot=native-1").get(0).contains("\"need_render\":0"));
        assertEquals("n1", ads.getId());
        assertEquals("First", ads.getTitle());
        // getTitles lists the titles array first and then appends the main title.
        assertEquals("[\"Other\",\"First\"]", ads.getTitles().toString());
        assertEquals("Desc", ads.getDesc1());
        assertEquals("[\"Desc\",\"More\"]", ads.getDescs().toString());
        // The getters with no matching field in the reply give an empty string here, not null.
        assertEquals("", ads.getDesc2());
        assertEquals("", ads.getAccount());
        assertEquals("http://media.adserver.example/n1.png", ads.getImgUrl());
        assertEquals(2, ads.getExtraImgs().length());
        assertEquals("http://media.adserver.example/logo.png", ads.getLogoUrl());
        // The single logo_url comes back wrapped in an array, and org.json escapes its slashes
        // when it prints it.
        assertEquals("[\"http:\\/\\/media.adserver.example\\/logo.png\"]", ads.getLogoUrls().toString());
        assertEquals("App", ads.getAppName());
        assertEquals(1, ads.getAdType());
        assertEquals(600, ads.getWidth());
        assertEquals(300, ads.getHeight());
        assertEquals("[\"Desc\",\"More\"]", ads.getStandardInfo("descs").toString());
        // The ad icon view is given a width of 24 in its layout params.
        assertEquals(24, ads.getAdIcon(activity).getLayoutParams().width);
    }

    @Test
    public void impressionAndClickOfTheShownAdReachTheStandIn() throws Exception {
        TestHost.serve(INVENTORY);
        load("native-1");
        View view = new View(activity);
        // The view is laid out 200 by 100, so relative coordinates are scaled to thousandths of
        // its size.
        view.layout(0, 0, 200, 100);
        ads.setAdImpression(view);
        idleUntil("the impression", () -> requestsContaining("/imp?ad=n1").size() == 1);

        long now = SystemClock.uptimeMillis();
        // These two touches are what setAdClick later reports as the down and up points.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 40, 0));
        // setAdClick returns the ad's click URLs.
        assertEquals("[\"http:\\/\\/ads.adserver.example\\/landing-n1.html\"]", ads.setAdClick(view).toString());
        idleUntil("the click monitor", () -> requestsContaining("/click?ad=n1").size() == 1);
        String click = requestsContaining("/click?ad=n1").get(0);
        assertTrue(click, click.contains("abs={\"down_x\":\"50\",\"down_y\":\"20\",\"up_x\":\"100\",\"up_y\":\"40\"}"));
        // Relative values are position times 1000 over size: 50*1000/200=250, 20*1000/100=200,
        // 100*1000/200=500, 40*1000/100=400.
        assertTrue(click, click.contains("rel={\"down_x\":\"250\",\"down_y\":\"200\",\"up_x\":\"500\",\"up_y\":\"400\"}"));
        // For interaction_type 1 the click starts no activity. The caller opens the returned URLs
        // itself.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void reFreshAndSetAdSizeSendTheNextRequestAndOnDestroyDropsItsCallback() throws Exception {
        TestHost.serve(INVENTORY);
        load("native-1");
        // The size registered for the slot goes into the next request's slot size, which is 320 by
        // 250 here.
        ads.setAdSize("native-1", 320, 250);
        ads.reFresh();
        idleUntil("the second request", () -> requestsContaining("slot=native-1").size() == 2);
        assertTrue(requestsContaining("slot=native-1").get(1).contains("\"size\":{\"width\":320,\"height\":250}"));
        idleUntil("the second reply", () -> events.size() == 2);

        ads.reFresh();
        // Spin while the main looper is idle. Its first pending task is taken to be the reply's
        // callback, which is still waiting to run.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(20); // the reply's callback is posted to the main thread
        }
        // Destroying before that callback runs means it must never reach the listener, so the
        // count stays at the two earlier events.
        ads.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        // After onDestroy a click yields an empty array.
        assertEquals(0, ads.setAdClick(new View(activity)).length());
    }

    @Test
    public void failedEmptyAndOtherTypeRepliesGiveOnAdFailed() throws Exception {
        TestHost.serve(INVENTORY);
        load("unknown-slot");
        // An unknown slot fails with error code 40400 in the message.
        assertEquals("[onAdFailed request ad failed,error_code:  40400]", events.toString());
        events.clear();
        load("empty");
        // An empty ad list fails with "no ad returned" and an empty error code.
        assertEquals("[onAdFailed no ad returned,error_code:  ]", events.toString());
        events.clear();
        load("banner-slot");
        // The wait and the drain give any late second callback a chance to land, so the exact-list
        // assert also proves that only onAdFailed came.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onAdFailed returned ad is not Native type!]", events.toString());
    }

    @Test
    public void aClickOffTheMainThreadDoesNothingAndTheAppRunsOn() throws Exception {
        TestHost.serve(INVENTORY);
        load("native-1");
        View view = new View(activity);
        JSONArray[] result = new JSONArray[1];
        // The one-element array carries the worker thread's result out of the lambda, and join()
        // makes it visible afterwards.
        Thread worker = new Thread(() -> result[0] = ads.setAdClick(view));
        worker.start();
        worker.join();
        // Off the main thread setAdClick returns an empty array and throws nothing.
        assertEquals(0, result[0].length());
    }
}
