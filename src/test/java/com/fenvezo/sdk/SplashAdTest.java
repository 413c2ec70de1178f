/*
 * Robolectric tests for the splash AdView. Its reply is built with a native_material image, and
 * the view downloads the image, shows it and later removes itself. The tests follow the listener
 * events in order, the image and impression requests, a click opening the landing activity, the
 * failures for an unreachable image or a wrong slot type, and onDestroyAd stopping the timers. The
 * view and its listener are shared fields, so a second splash in one test reports to the same
 * listener.
 */
package com.fenvezo.sdk;

import static com.fenvezo.sdk.TestHost.idleUntil;
import static com.fenvezo.sdk.TestHost.requestsContaining;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    final Activity activity = TestHost.hostActivity();
    final FrameLayout root = new FrameLayout(activity);
    final RecordingListener listener = new RecordingListener();

    AdView splash(String slot) {
        // The splash must sit in a content view so that it can remove itself from its parent when
        // it is dismissed.
        activity.setContentView(root);
        AdView splash = new AdView(activity, AdSize.SplashAd, slot);
        splash.setListener(listener);
        root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return splash;
    }

    /**
     * Builds a reply whose splash-1 ad points at the given image URL. banner-slot returns an ad of
     * another type.
     */
    static String inventory(String imageUrl) {
        return "{\"splash-1\": [{\"type\": 2, \"native_material\": {\"image_url\": \"" + imageUrl + "\","
                + " \"click_url\": [\"http://ads.adserver.example/landing.html\"], \"interaction_type\": 1,"
                + " \"impression_log_url\": [\"http://ads.adserver.example/imp?ad=splash-1\"],"
                + " \"click_monitor_url\": [\"http://ads.adserver.example/click?ad=splash-1\"]}}],"
                + " \"banner-slot\": [{\"type\": 1, \"html_snippet\": \"x\"}]}";
    }

    @Test
    public void theImageShowsThenTheSplashIsRemovedAfterFiveSeconds() throws Exception {
        TestHost.serve(inventory(TestHost.image("splash.png", 360, 640)));
        AdView splash = splash("splash-1");
        // onAdReady arrives once the reply is in, before the splash is shown.
        idleUntil("the splash image", () -> listener.has("onAdReady"));
        // Splash requests ask for need_render 0, and the image is fetched exactly once.
        assertTrue(requestsContaining("host=ads.adserver.example slot=splash-1").get(0).contains("\"need_render\":0"));
        assertEquals(1, requestsContaining("GET /splash.png").size());

        // onAdShow only comes after main-looper time passes, here 1.5 seconds of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("[onAdReady, onAdShow]", listener.events.toString());
        ImageView image = (ImageView) ((ViewGroup) splash.getChildAt(0)).getChildAt(0);
        // The bitmap shown has the 640-pixel height of the served image.
        assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        idleUntil("the impression", () -> requestsContaining("/imp?ad=splash-1").size() == 1);

        // Five more seconds of virtual time end the splash. It reports onAdDismissed and leaves
        // its parent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[onAdReady, onAdShow, onAdDismissed]", listener.events.toString());
        assertNull(splash.getParent());
    }

    @Test
    public void aClickTellsTheListenerAndOpensTheAction() throws Exception {
        TestHost.serve(inventory(TestHost.image("splash.png", 360, 640)));
        AdView splash = splash("splash-1");
        idleUntil("the splash image", () -> listener.has("onAdReady"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The click goes to the splash's first child, which holds the image.
        splash.getChildAt(0).performClick();

        assertTrue(listener.has("onAdClick"));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The click opens an activity whose "url" extra is the ad's click URL.
        assertEquals("http://ads.adserver.example/landing.html", opened.getStringExtra("url"));
        idleUntil("the click monitor", () -> requestsContaining("/click?ad=splash-1").size() == 1);
    }

    @Test
    public void aMissingImageOrAnotherAdTypeFails() throws Exception {
        TestHost.serve(inventory("http://nowhere.invalid/splash.png"));
        splash("splash-1");
        // onAdReady still comes for a reply whose image cannot be fetched.
        idleUntil("the splash reply", () -> listener.has("onAdReady"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // After 3.5 seconds the second event is a failure whose message is the JSON object with
        // reason 1.
        assertEquals("onAdFailed {\"reason\":1}", listener.events.get(1));

        listener.events.clear();
        // A slot that returns another ad type fails, and onAdReady never comes.
        splash("banner-slot");
        idleUntil("the failure", () -> listener.has("onAdFailed"));
        assertEquals("[onAdFailed please check you adslot,it's not splash type!!]", listener.events.toString());
    }

    @Test
    public void onDestroyAdStopsTheSplash() throws Exception {
        TestHost.serve(inventory(TestHost.image("splash.png", 360, 640)));
        AdView splash = splash("splash-1");
        idleUntil("the splash image", () -> listener.has("onAdReady"));
        // Called after onAdReady but before the show delay runs out.
        splash.onDestroyAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Ten seconds of virtual time bring no onAdShow or onAdDismissed, and the splash is left
        // with no children.
        assertEquals("[onAdReady]", listener.events.toString());
        assertEquals(0, splash.getChildCount());
    }
}
