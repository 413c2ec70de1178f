/*
 * Tests the banner AdView against the TWO_BANNERS inventory. Creatives rotate inside one WebView,
 * a page click opens AppActivity, and wrong slots and types fail with fixed messages. The setters
 * decide the banner's size, and onDestroyAd stops one banner while another keeps rotating.
 * banner() makes each banner the only child of a fresh content root, and rotation starts only once
 * the window is made visible.
 */
package com.fenvezo.sdk;

import static com.fenvezo.sdk.TestHost.idleUntil;
import static com.fenvezo.sdk.TestHost.requestsContaining;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvezo.sdk.core.JsInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    /**
     * banner-1 holds two creatives to rotate through. video-slot has type 2, so a banner request
     * for it fails. banner-2 carries a literal %25 to check how percent signs reach the page.
     */
    static final String TWO_BANNERS = "{\"banner-1\": ["
            + "{\"type\": 1, \"html_snippet\": \"<a href='http://ads.adkit.example/one.html'>one</a>\"},"
            + "{\"type\": 1, \"html_snippet\": \"<a href='http://ads.adkit.example/two.html'>two</a>\"}],"
            + "\"video-slot\": [{\"type\": 2, \"html_snippet\": \"x\"}],"
            + "\"banner-2\": [{\"type\": 1, \"html_snippet\": \"<b>50%25 off</b>\"}, {\"type\": 1, \"html_snippet\": \"<b>next</b>\"}]}";

    final Activity activity = TestHost.hostActivity();
    final RecordingListener listener = new RecordingListener();

    /**
     * Each call replaces the activity's content view, so a banner made earlier in the same test is
     * left off screen; every banner reports to the one listener.
     */
    AdView banner(String slot) {
        AdView banner = new AdView(activity, AdSize.Banner, slot);
        banner.setListener(listener);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return banner;
    }

    static String shownPage(AdView banner) {
        return shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void creativesRotateInTheContainerAndANewRequestGoesOutWhenTheQueueRunsDry() throws Exception {
        TestHost.serve(TWO_BANNERS);
        AdView banner = banner("banner-1");
        idleUntil("the banner request", () -> requestsContaining("slot=banner-1").size() == 1);
        Thread.sleep(500); // the request thread queues the reply's creatives
        // Making the window visible is what starts rotation of the queued creatives.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        idleUntil("the first creative", () -> listener.has("onAdShow"));

        assertTrue(requestsContaining("host=ads.adkit.example slot=banner-1").get(0).contains("\"need_render\":1"));
        // The snippet is handed to the page as the string argument of a javascript:refreshIframe
        // call, not loaded as a page.
        assertEquals("javascript:refreshIframe(\"<a href='http://ads.adkit.example/one.html'>one</a>\")", shownPage(banner));
        assertEquals("[onAdReady, onAdSwitch, onAdShow]", listener.events.toString());
        // Besides the WebView at index 0, the banner has a second child, an ImageView.
        assertTrue(banner.getChildAt(1) instanceof ImageView);

        // After 30 s of looper time the second creative is showing; onAdReady stays at one while
        // onAdShow counts each creative shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shownPage(banner).contains("two.html"));
        assertEquals(1, listener.count("onAdReady"));
        assertEquals(2, listener.count("onAdShow"));
        // Once both queued creatives have been shown, the banner asks the server for slot banner-1
        // again.
        idleUntil("the request after the last creative", () -> requestsContaining("slot=banner-1").size() == 2);
    }

    @Test
    public void aClickInThePageOpensTheActionAndTellsTheListener() throws Exception {
        TestHost.serve(TWO_BANNERS);
        AdView banner = banner("banner-1");
        // The page's JavaScript bridge is registered under FENVEZO; calling doAction directly acts
        // as a click inside the creative, with extra given as a JSON string nested in the JSON.
        JsInterface page = (JsInterface) shadowOf((WebView) banner.getChildAt(0)).getJavascriptInterface("FENVEZO");
        page.doAction("{\"url\": \"ads.adkit.example/one.html\", \"extra\": \"{\\\"act\\\": 1}\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listener.has("onAdClick"));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://ads.adkit.example/one.html", opened.getStringExtra("url"));
    }

    @Test
    public void failedRepliesAndOtherAdTypesReachOnAdFailed() throws Exception {
        TestHost.serve(TWO_BANNERS);
        banner("unknown-slot");
        idleUntil("the failure", () -> listener.has("onAdFailed"));
        // A slot missing from the inventory fails with this exact message, double space included.
        assertEquals("[onAdFailed request ad failed,error_code:  40400]", listener.events.toString());

        listener.events.clear();
        banner("video-slot");
        idleUntil("the failure", () -> listener.has("onAdFailed"));
        // A type 2 creative on the slot is rejected with the not-banner message.
        assertEquals("[onAdFailed please check you adslot,it's not banner type!!]", listener.events.toString());
    }

    @Test
    public void bannerSizeFollowsTheSettersAndTheSlotSize() {
        // With the slot sized 640x100, a 320 width keeps the ratio: 320 * 100 / 640 = 50 high. The
        // 0x0 params set afterwards are overridden by the banner's own size.
        AdView.setAdSize("sized-slot", 640, 100);
        AdView sized = banner("sized-slot");
        sized.setBannerWidth(320);
        sized.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        assertEquals(320, sized.getLayoutParams().width);
        assertEquals(50, sized.getLayoutParams().height);

        AdView capped = banner("capped-slot");
        // The second argument caps the width, so 400 becomes 200; with no size set for this slot,
        // that width gives a height of 30.
        capped.setBannerWidth(400, 200);
        capped.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        assertEquals(200, capped.getLayoutParams().width);
        assertEquals(30, capped.getLayoutParams().height);

        AdView fixed = banner("fixed-slot");
        fixed.setBannerWidthHeight(300, 70);
        fixed.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        assertEquals(300, fixed.getLayoutParams().width);
        assertEquals(70, fixed.getLayoutParams().height);
    }

    @Test
    public void onDestroyAdStopsTheRotationAndLeavesOtherBannersRotating() throws Exception {
        TestHost.serve(TWO_BANNERS);
        AdView banner = banner("banner-1");
        RecordingListener otherEvents = new RecordingListener();
        AdView other = new AdView(activity, AdSize.Banner, "banner-2");
        other.setListener(otherEvents);
        ((ViewGroup) banner.getParent()).addView(other);
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        idleUntil("the first creatives", () -> listener.has("onAdShow") && otherEvents.has("onAdShow"));
        // The web engine takes the script's URL percent-decoded, as a browser does.
        assertTrue(Uri.decode(shownPage(other)), Uri.decode(shownPage(other)).contains("<b>50%25 off</b>"));
        banner.onDestroyAd();
        // Requests for banner-1 are counted at destroy time, so any later request would show as a
        // rise.
        int requests = requestsContaining("slot=banner-1").size();
        // Ninety seconds of looper time plus a short real sleep give both banners room to act;
        // only banner-2 may show more creatives, and the destroyed banner's WebView must be
        // destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Thread.sleep(300);

        assertEquals(1, listener.count("onAdShow"));
        assertEquals(requests, requestsContaining("slot=banner-1").size());
        assertTrue(otherEvents.events.toString(), otherEvents.count("onAdShow") > 1);
        assertTrue(shadowOf((WebView) banner.getChildAt(0)).wasDestroyCalled());
    }
}
