/*
 * Robolectric tests for the in-app landing page activity. It is started with a URL and an extra,
 * and the view tree it builds is reached by child position. The tests drive that tree by standing
 * in for the web engine: they push history entries and call the web, chrome and download clients
 * directly. Then they check what the activity does in each case: the nav-bar buttons, the progress
 * bar, going back and forward in the web view, handing off downloads and finishing.
 */
package com.fenvezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenvezo.sdk.core.AdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
    static final String FIRST = "http://ads.adserver.example/lp.html";
    static final String SECOND = "http://ads.adserver.example/lp-2.html";

    /**
     * setup() takes the activity through its create, start and resume steps before any field below
     * reads its views, so the field order matters. The JSON extra is only passed along here, and
     * no test checks it.
     */
    final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
                    .putExtra("url", FIRST).putExtra("extra", "{\"act\": 1}")).setup();
    final AppActivity activity = controller.get();
    /**
     * Views are found by position, not by id. The page's child 0 is the bar holding back (0) and
     * forward (1), child 1 is the progress bar and child 2 is the web view, so reordering the page
     * layout breaks these casts.
     */
    final ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final View back = ((ViewGroup) page.getChildAt(0)).getChildAt(0);
    final View forward = ((ViewGroup) page.getChildAt(0)).getChildAt(1);
    final AdWebView webView = (AdWebView) page.getChildAt(2);
    final ShadowWebView engine = shadowOf((WebView) webView);
    /**
     * The client is read once, after setup, so every test talks to the client the activity
     * installed.
     */
    final WebViewClient client = engine.getWebViewClient();

    /** What the web engine does when it has loaded a page: history first, then the client told. */
    void pageLoaded(String url) {
        engine.pushEntryToHistory(url);
        client.onPageFinished(webView, url);
    }

    @Test
    public void theFirstPageShowsTheNavBarAndItsBackButtonFinishesTheActivity() {
        // The activity loads the URL from its intent itself, and it does so before any page event.
        assertEquals(FIRST, engine.getLastLoadedUrl());
        pageLoaded(FIRST);
        // On the first page back stays enabled, even with nothing behind it in the web history,
        // because pressing it leaves the activity.
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        StateListDrawable forwardStates = (StateListDrawable) forward.getBackground();
        assertSame(forwardStates.getStateDrawable(3), forwardStates.getCurrent());
        // The web view must have file access turned off.
        assertFalse(webView.getSettings().getAllowFileAccess());
        ProgressBar progress = (ProgressBar) page.getChildAt(1);
        // Reporting 100 percent is what hides the progress bar.
        engine.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBackKeyFinishesTheActivity() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deeperPagesGoBackAndForwardInTheWebView() {
        pageLoaded(FIRST);
        // Returning true means the client loads the link itself rather than letting the engine do
        // it, so the shadow's last loaded URL changes to SECOND.
        assertTrue(client.shouldOverrideUrlLoading(webView, SECOND));
        assertEquals(SECOND, engine.getLastLoadedUrl());
        pageLoaded(SECOND);

        // With two history entries, back steps the web view back once and leaves the activity
        // running.
        back.performClick();
        assertEquals(1, engine.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The test reports the earlier page as finished itself, so the buttons are refreshed. Only
        // then is forward expected to be enabled.
        client.onPageFinished(webView, FIRST);
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, engine.getGoForwardInvocations());
    }

    @Test
    public void aDownloadLinkOpensTheFileAndFinishesTheActivity() {
        // A download is not fetched in the page. It is opened as an ACTION_VIEW intent on its URL.
        engine.getDownloadListener().onDownloadStart("http://media.adserver.example/app.apk", "UA", "",
                "application/vnd.android.package-archive", 100);
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://media.adserver.example/app.apk", opened.getDataString());
        // The activity only finishes after the main looper runs, so the finish is posted rather
        // than done inside onDownloadStart.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyingTheActivityReleasesTheWebView() {
        // The full pause, stop, destroy order is followed, and destroying the activity must
        // destroy the web view as well.
        controller.pause().stop().destroy();
        assertTrue(engine.wasDestroyCalled());
    }
}
