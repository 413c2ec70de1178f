/*
 * Walks one host Activity through banner, splash, interstitial and native ads in turn, printing
 * each listener's callbacks and what the ad put on screen. preLoad and setAppId run once before
 * any ad view is built. Each ad gets its own RecordingListener so the printed event lists stay
 * separate. Replies and SDK timers only move while the main looper is advanced through idleUntil
 * or idleFor, so each section waits on a listener event before reading views.
 */
package com.fenvezo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part: an Activity that shows each ad type against the ad-service stand-in started
 * with the sample inventory of stubs/adserver, printing every callback and what each ad showed.
 * Run it with: mvn -B test -Dtest=HostAppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void showEachAdType() throws Exception {
        TestHost.start(new File(TestHost.ROOT, "stubs/adserver/inventory.json"), new File(TestHost.ROOT, "stubs/adserver/files"));
        // The user has granted the phone-state permission the SDK asks for.
        Activity activity = TestHost.hostActivity();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // preLoad stores the user agent in the fenvezo.sdk.ua preferences, which the last print
        // reads back.
        AdView.preLoad(activity);
        AdView.setAppId(activity, "demo-media");

        RecordingListener bannerEvents = new RecordingListener();
        AdView banner = new AdView(activity, AdSize.Banner, "banner-demo");
        banner.setListener(bannerEvents);
        root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The window manager makes the window visible, which starts the banner's rotation.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // The first creative needs both the slot's reply and a visible window, so this runs the
        // main looper until onAdShow is recorded.
        TestHost.idleUntil("the banner", () -> bannerEvents.has("onAdShow"));
        // Child 0 of the banner is its WebView, and creatives reach it as javascript: URLs, so the
        // last loaded URL names the creative shown; width and height come from the layout params
        // after the banner applied its own sizing.
        System.out.println("banner: " + bannerEvents.events + ", " + banner.getLayoutParams().width + "x"
                + banner.getLayoutParams().height + " px, page loaded " + shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl());
        // Thirty seconds of looper time moves the banner to its next creative, so the second print
        // names a different page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        System.out.println("banner after 30 s: " + bannerEvents.events + ", page loaded "
                + shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl());
        // Stops this banner's rotation before the splash uses the same root.
        banner.onDestroyAd();

        RecordingListener splashEvents = new RecordingListener();
        AdView splash = new AdView(activity, AdSize.SplashAd, "splash-demo");
        splash.setListener(splashEvents);
        root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TestHost.idleUntil("the splash image", () -> splashEvents.has("onAdReady"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The splash picture is an ImageView that is the first child of the splash's first child.
        System.out.println("splash: " + splashEvents.events + ", showing "
                + describe((ImageView) ((ViewGroup) splash.getChildAt(0)).getChildAt(0)));
        // Five more seconds of looper time; the print reports whether the splash has left the
        // root.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("splash after 5 s: " + splashEvents.events + ", removed = " + (splash.getParent() == null));

        RecordingListener interstitialEvents = new RecordingListener();
        // This view is never added to the root: showInterstialAd places its view on the window's
        // decor view.
        AdView interstitial = new AdView(activity, AdSize.InterstitialAd, "interstitial-demo");
        interstitial.setListener(interstitialEvents);
        TestHost.idleUntil("the interstitial image", () -> interstitialEvents.has("onAdReady"));
        interstitial.showInterstialAd();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The shown interstitial is taken as the decor view's last child, the one showInterstialAd
        // just added.
        ViewGroup shown = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        System.out.println("interstitial: " + interstitialEvents.events + ", on the decor view showing "
                + describe((ImageView) ((ViewGroup) shown.getChildAt(0)).getChildAt(0)));
        // closeInterstialAd takes the view off the decor view, and the next print shows the
        // dismissal callback.
        interstitial.closeInterstialAd();
        System.out.println("interstitial closed: " + interstitialEvents.events);
        interstitial.onDestroyAd();

        RecordingListener nativeEvents = new RecordingListener();
        NativeAds nativeAds = new NativeAds(activity, "native-demo");
        nativeAds.setListener(nativeEvents);
        // Waits for any callback at all, since a failed load also ends the wait; the getters are
        // printed either way.
        TestHost.idleUntil("the native ad", () -> !nativeEvents.events.isEmpty());
        System.out.println("native: " + nativeEvents.events + ", title=" + nativeAds.getTitle() + " titles=" + nativeAds.getTitles()
                + " desc=" + nativeAds.getDesc1() + " image=" + nativeAds.getImgUrl() + " logo=" + nativeAds.getLogoUrl()
                + " app=" + nativeAds.getAppName() + " size=" + nativeAds.getWidth() + "x" + nativeAds.getHeight()
                + " act=" + nativeAds.getAdType());
        // setAdImpression and setAdClick are given a plain View attached to the root as the host's
        // native layout.
        View nativeView = new View(activity);
        root.addView(nativeView);
        nativeAds.setAdImpression(nativeView);
        System.out.println("native: click gives " + nativeAds.setAdClick(nativeView));
        // A real-time sleep, which looper idling does not give, lets tracking requests still in
        // flight reach the server before they are counted.
        Thread.sleep(500);
        nativeAds.onDestroy();
        System.out.println("stand-in saw " + TestHost.requestsContaining("track").size() + " tracking hits");
        System.out.println("user agent stored by preLoad: "
                + activity.getSharedPreferences("fenvezo.sdk.ua", 0).getString("User-Agent", ""));
    }

    /**
     * Reports the bitmap size an ImageView shows, e.g. a 600x500 image gives "a 600x500 picture";
     * a drawable that is not a BitmapDrawable throws ClassCastException.
     */
    static String describe(ImageView view) {
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        return "a " + drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight() + " picture";
    }
}
