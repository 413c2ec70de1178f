/*
 * Calls AdUtil.handleActionUrl directly with click JSON and checks what it starts in each case. An
 * in-app landing page opens AppActivity, and inapp false gives a browser VIEW intent. An act 2
 * download starts FenveZoService on wifi and shows a toast without it. With the last argument true
 * nothing is started, and the filled-in click URLs are returned instead.
 */
package com.fenvezo.sdk;

import static com.fenvezo.sdk.TestHost.idleUntil;
import static com.fenvezo.sdk.TestHost.requestsContaining;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenvezo.sdk.util.AdUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClickActionTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps the URL in a one-element JSON array and parses extra from its JSON text, the shape
     * handleActionUrl reads.
     */
    static JSONObject click(String url, String extra) throws Exception {
        return new JSONObject().put("url", new org.json.JSONArray().put(url)).put("extra", new JSONObject(extra));
    }

    @Test
    public void landingPageOpensInTheAppOrTheBrowserAndTheClickMonitorsGoOut() throws Exception {
        TestHost.serve("{}");
        // The monitor's __ABSOLUTE_COORD__ and __RELATIVE_COORD__ are replaced by the A1 and R1
        // arguments, as the recorded request /cm?abs=A1&rel=R1 checks.
        JSONObject inApp = click("ads.adserver.example/lp.html", "{\"act\": 1,"
                + " \"cmurl\": [\"http://ads.adserver.example/cm?abs=__ABSOLUTE_COORD__&rel=__RELATIVE_COORD__\"]}");
        // For a normal click the returned result is empty.
        assertEquals(0, AdUtil.handleActionUrl(app, inApp, "A1", "R1", false).length());

        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://ads.adserver.example/lp.html", page.getStringExtra("url"));
        assertEquals(1, new JSONObject(page.getStringExtra("extra")).getInt("act"));
        idleUntil("the click monitor", () -> requestsContaining("GET /cm?abs=A1&rel=R1").size() == 1);

        AdUtil.handleActionUrl(app, click("http://ads.adserver.example/lp.html", "{\"act\": 1, \"inapp\": false}"), "", "", false);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ads.adserver.example/lp.html", browser.getDataString());
    }

    @Test
    public void appDownloadStartsTheServiceOnWifiAndAsksForWifiOtherwise() throws Exception {
        JSONObject download = click("http://media.adserver.example/app.apk", "{\"act\": 2,"
                + " \"durl\": [\"http://ads.adserver.example/dl\"], \"iurl\": [\"http://ads.adserver.example/in\"]}");
        // network(app, true) puts the device on wifi, which decides between starting the download
        // and showing the toast.
        TestHost.network(app, true);
        AdUtil.handleActionUrl(app, download, "", "", false);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FenveZoService.class.getName(), service.getComponent().getClassName());
        assertEquals("CMD_NEW", service.getStringExtra("CMD"));
        // video_url and old_url both carry the APK URL, and the durl list is passed as the
        // download entry of download_ms.
        assertEquals("http://media.adserver.example/app.apk", service.getStringExtra("video_url"));
        assertEquals("http://media.adserver.example/app.apk", service.getStringExtra("old_url"));
        assertTrue(service.getBooleanExtra("isApk", false));
        assertEquals("http://ads.adserver.example/dl", new JSONObject(service.getStringExtra("download_ms")).getJSONArray("download").get(0));

        TestHost.network(app, false);
        AdUtil.handleActionUrl(app, download, "", "", false);
        // Idling the main looper lets any posted toast show before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("请切换至WIFI模式后下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImpressionCallReturnsTheClickUrlsAndOpensNothing() throws Exception {
        // Uncaught exceptions on any thread during the call are collected here instead of reaching
        // the default handler, which the finally block puts back.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            // No "cmurl" in the extra: there are no click monitors to send.
            JSONObject landing = click("http://ads.adserver.example/lp.html?abs=__ABSOLUTE_COORD__", "{\"act\": 1}");
            // With true as the last argument, the coordinate placeholder is filled and the URL
            // list is returned; the slashes print escaped because that is how the JSON array
            // prints them.
            assertEquals("[\"http:\\/\\/ads.adserver.example\\/lp.html?abs=A1\"]",
                    AdUtil.handleActionUrl(app, landing, "A1", "R1", true).toString());
            // A short real sleep lets work started by the call finish or fail before the crash
            // list is checked.
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("[]", crashes.toString());
    }
}
