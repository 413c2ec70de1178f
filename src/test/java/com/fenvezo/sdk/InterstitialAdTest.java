/*
 * Tests the interstitial AdView against an inventory served before each test. The image loads and
 * reports onAdReady, and show puts an AdInterstitialView on the decor view or in a popup. Clicks
 * and impressions are reported. The close picture, the back key, closeInterstialAd and onDestroyAd
 * each remove the view. Closing by picture or back key is followed by a request for the next
 * interstitial. load() replaces the interstitial field, and every instance reports to the one
 * listener.
 */
package com.fenvezo.sdk;

import static com.fenvezo.sdk.TestHost.idleUntil;
import static com.fenvezo.sdk.TestHost.requestsContaining;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fenvezo.sdk.core.AdInterstitialView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    final Activity activity = TestHost.hostActivity();
    final RecordingListener listener = new RecordingListener();
    AdView interstitial;

    @Before
    public void serve() throws Exception {
        // inter-1 has a single type 3 creative with a 600x500 image, one click URL and one
        // impression URL; banner-slot has a type 1 creative, so an interstitial request for it
        // fails.
        TestHost.serve("{\"inter-1\": [{\"type\": 3, \"native_material\": {\"image_url\": \""
                + TestHost.image("inter.png", 600, 500) + "\", \"click_url\": [\"http://adserver.example/landing.html\"],"
                + " \"interaction_type\": 1, \"impression_log_url\": [\"http://adserver.example/imp?ad=inter-1\"]}}],"
                + " \"banner-slot\": [{\"type\": 1, \"html_snippet\": \"x\"}]}");
    }

    void load(String slot) throws Exception {
        interstitial = new AdView(activity, AdSize.InterstitialAd, slot);
        interstitial.setListener(listener);
    }

    /**
     * Finds the first AdInterstitialView among the decor view's children, or null when none is
     * shown.
     */
    AdInterstitialView shownOnDecor() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof AdInterstitialView) {
                return (AdInterstitialView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The view's first child holds the ad picture as its own first child; the view's second child
     * is the close picture.
     */
    static ViewGroup picture(AdInterstitialView view) {
        return (ViewGroup) view.getChildAt(0);
    }

    @Test
    public void showInterstialAdShowsTheImageOnTheDecorViewAndTheClosePictureLoadsTheNext() throws Exception {
        load("inter-1");
        idleUntil("the interstitial image", () -> listener.has("onAdReady"));
        assertEquals(1, requestsContaining("host=adserver.example slot=inter-1").size());
        interstitial.showInterstialAd();

        AdInterstitialView shown = shownOnDecor();
        assertEquals("[onAdReady, onAdShow]", listener.events.toString());
        // The impression URL is requested once the ad has been shown.
        idleUntil("the impression", () -> requestsContaining("/imp?ad=inter-1").size() == 1);
        // Clicking the picture reports onAdClick and opens an activity carrying the click URL as
        // its url extra.
        picture(shown).getChildAt(0).performClick();
        assertTrue(listener.has("onAdClick"));
        assertEquals("http://adserver.example/landing.html",
                shadowOf(activity.getApplication()).getNextStartedActivity().getStringExtra("url"));

        // The close picture removes the view, reports onAdDismissed and sends a second request for
        // inter-1.
        shown.getChildAt(1).performClick();
        assertNull(shownOnDecor());
        assertTrue(listener.has("onAdDismissed"));
        idleUntil("the next interstitial", () -> requestsContaining("slot=inter-1").size() == 2);
    }

    @Test
    public void aShowAskedBeforeTheImageArrivesShowsItOnArrivalAndBackOrCloseRemoveIt() throws Exception {
        load("inter-1");
        // A show asked for before the image arrives is kept and done on arrival, so onAdShow still
        // follows onAdReady.
        interstitial.showInterstialAd();
        idleUntil("the interstitial shown on arrival", () -> shownOnDecor() != null);
        assertEquals("[onAdReady, onAdShow]", listener.events.toString());
        // The back key removes the shown view and reports one dismissal.
        shownOnDecor().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shownOnDecor());
        assertEquals(1, listener.count("onAdDismissed"));

        // The dismissal loaded the next image, so a second onAdReady arrives before the next show.
        idleUntil("the next interstitial", () -> listener.count("onAdReady") == 2);
        interstitial.showInterstialAd();
        interstitial.closeInterstialAd();
        assertNull(shownOnDecor());
        assertEquals(2, listener.count("onAdDismissed"));
    }

    @Test
    public void showInterstialAdByPopupShowsAPopupThatClosesWithTheListenerTold() throws Exception {
        load("inter-1");
        idleUntil("the interstitial image", () -> listener.has("onAdReady"));
        // The popup variant puts the same kind of view into a PopupWindow instead of the decor
        // view, and closeInterstialAd dismisses it.
        interstitial.showInterstialAdByPopup();

        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView() instanceof AdInterstitialView);
        assertEquals("[onAdReady, onAdShow]", listener.events.toString());
        interstitial.closeInterstialAd();
        assertFalse(popup.isShowing());
        assertEquals("[onAdReady, onAdShow, onAdDismissed]", listener.events.toString());
    }

    @Test
    public void otherAdTypesAndUnknownSlotsFail() throws Exception {
        load("banner-slot");
        idleUntil("the failure", () -> listener.has("onAdFailed"));
        assertEquals("[onAdFailed please check you adslot,it's not Interstial type!!]", listener.events.toString());
        listener.events.clear();
        load("unknown-slot");
        idleUntil("the failure", () -> listener.has("onAdFailed"));
        assertEquals("[onAdFailed request ad failed,error_code:  40400]", listener.events.toString());
    }

    @Test
    public void onDestroyAdRemovesTheShownInterstitial() throws Exception {
        load("inter-1");
        idleUntil("the interstitial image", () -> listener.has("onAdReady"));
        interstitial.showInterstialAd();
        // onDestroyAd removes the shown view, and a show after it adds nothing.
        interstitial.onDestroyAd();
        assertNull(shownOnDecor());
        interstitial.showInterstialAd();
        assertNull(shownOnDecor());
    }
}
