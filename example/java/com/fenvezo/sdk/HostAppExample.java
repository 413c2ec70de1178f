package com.fenvezo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part: an Activity that shows each ad type against the ad-service stand-in started
 * with the sample inventory of stubs/adserver, printing every callback and what each ad showed.
 * Run it with: mvn -B test -Dtest=HostAppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    boolean bannerShown, splashReady, splashGone, interstitialReady, interstitialGone, nativeDone;

    @Test
    public void showEachAdType() throws Exception {
        TestHost.start(new File(TestHost.ROOT, "stubs/adserver/inventory.json"),
                new File(TestHost.ROOT, "stubs/adserver/files"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The user grants the phone-state permission the SDK asks for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        AdView.preLoad(activity);
        AdView.setAppId(activity, "demo-media");

        AdView banner = new AdView(activity, AdSize.Banner, "banner-demo");
        banner.setListener(new Printer("banner") {
            @Override
            public void onAdShow() {
                super.onAdShow();
                bannerShown = true;
            }
        });
        root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The window manager makes the window visible, which starts the banner's rotation.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        TestHost.idleUntil("the banner", () -> bannerShown);
        System.out.println("banner: " + banner.getLayoutParams().width + "x" + banner.getLayoutParams().height
                + " px, page loaded " + shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        System.out.println("banner after 30 s: " + shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl());
        banner.onDestroyAd();

        AdView splash = new AdView(activity, AdSize.SplashAd, "splash-demo");
        splash.setListener(new Printer("splash") {
            @Override
            public void onAdReady() {
                super.onAdReady();
                splashReady = true;
            }

            @Override
            public void onAdDismissed() {
                super.onAdDismissed();
                splashGone = true;
            }
        });
        root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TestHost.idleUntil("the splash image", () -> splashReady);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("splash: showing " + describe((ImageView) ((ViewGroup) splash.getChildAt(0)).getChildAt(0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("splash: removed after 5 s = " + (splashGone && splash.getParent() == null));

        AdView interstitial = new AdView(activity, AdSize.InterstitialAd, "interstitial-demo");
        interstitial.setListener(new Printer("interstitial") {
            @Override
            public void onAdReady() {
                super.onAdReady();
                interstitialReady = true;
            }

            @Override
            public void onAdDismissed() {
                super.onAdDismissed();
                interstitialGone = true;
            }
        });
        TestHost.idleUntil("the interstitial image", () -> interstitialReady);
        interstitial.showInterstialAd();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup shown = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        System.out.println("interstitial: on the decor view, showing "
                + describe((ImageView) ((ViewGroup) shown.getChildAt(0)).getChildAt(0)));
        interstitial.closeInterstialAd();
        System.out.println("interstitial: closed = " + interstitialGone);
        interstitial.onDestroyAd();

        final NativeAds nativeAds = new NativeAds(activity, "native-demo");
        nativeAds.setListener(new NativeAdsListener() {
            @Override
            public void onAdReady(JSONObject adsData) {
                System.out.println("native: onAdReady");
                nativeDone = true;
            }

            @Override
            public void onAdFailed(String reason) {
                System.out.println("native: onAdFailed " + reason);
                nativeDone = true;
            }
        });
        TestHost.idleUntil("the native ad", () -> nativeDone);
        System.out.println("native: title=" + nativeAds.getTitle() + " titles=" + nativeAds.getTitles()
                + " desc=" + nativeAds.getDesc1() + " image=" + nativeAds.getImgUrl() + " logo=" + nativeAds.getLogoUrl()
                + " app=" + nativeAds.getAppName() + " size=" + nativeAds.getWidth() + "x" + nativeAds.getHeight()
                + " act=" + nativeAds.getAdType());
        View nativeView = new View(activity);
        root.addView(nativeView);
        nativeAds.setAdImpression(nativeView);
        System.out.println("native: click gives " + nativeAds.setAdClick(nativeView));
        Thread.sleep(500);
        nativeAds.onDestroy();
        System.out.println("stand-in saw " + TestHost.requestsContaining("track").size() + " tracking hits");
        System.out.println("user agent stored by preLoad: "
                + activity.getSharedPreferences("fenvezo.sdk.ua", 0).getString("User-Agent", ""));
    }

    static String describe(ImageView view) {
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        return "a " + drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight() + " picture";
    }

    static class Printer implements AdViewListener {
        final String name;

        Printer(String name) {
            this.name = name;
        }

        public void onAdReady() {
            System.out.println(name + ": onAdReady");
        }

        public void onAdSwitch() {
            System.out.println(name + ": onAdSwitch");
        }

        public void onAdShow() {
            System.out.println(name + ": onAdShow");
        }

        public void onAdClick() {
            System.out.println(name + ": onAdClick");
        }

        public void onAdFailed(String msg) {
            System.out.println(name + ": onAdFailed " + msg);
        }

        public void onAdDismissed() {
            System.out.println(name + ": onAdDismissed");
        }
    }
}
