/*
 * Robolectric tests for the static AdView setup calls. preLoad stores the web view's user agent,
 * which later requests send as a header. setJsAdId stores and merges JS ad ids, which getJSRequest
 * fills in unless the caller passes its own. setDebug keeps the debug flag in a file on external
 * storage, and each built request carries the flag.
 */
package com.fenvezo.sdk;

import static com.fenvezo.sdk.TestHost.idleUntil;
import static com.fenvezo.sdk.TestHost.requestsContaining;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.SdkPrefs;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkSetupTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preLoadStoresTheWebViewUserAgentThatTheNextRequestCarries() throws Exception {
        AdView.preLoad(app);
        // The user agent is stored asynchronously, so the test polls the preferences until it
        // appears.
        idleUntil("the user agent", () -> !app.getSharedPreferences("fenvezo.sdk.ua", 0).getString("User-Agent", "").isEmpty());
        String userAgent = app.getSharedPreferences("fenvezo.sdk.ua", 0).getString("User-Agent", "");
        assertTrue(userAgent, userAgent.startsWith("Mozilla/5.0"));

        TestHost.serve("{}");
        new NativeAds(app, "ua-slot").setListener(new RecordingListener());
        idleUntil("the request", () -> !requestsContaining("slot=ua-slot").isEmpty());
        // The request sent to the host carries the stored value as its User-Agent header.
        assertTrue(requestsContaining("slot=ua-slot").get(0).contains("User-Agent=" + userAgent + " request="));
    }

    @Test
    public void jsAdIdsAreStoredMergedAndFilledIntoTheJsRequest() throws Exception {
        AdView.preLoad(app);
        // Before any JS ids are stored, getJSRequest with no ids gives an empty string.
        assertEquals("", AdView.getJSRequest(app, null, null, 1));

        Map<Integer, String> banners = new HashMap<Integer, String>();
        banners.put(1, "js-banner");
        // The map key picks which stored slot id a JS request uses.
        AdView.setJsAdId(AdSize.Banner, "js-app", banners);
        Map<Integer, String> natives = new HashMap<Integer, String>();
        natives.put(1, "js-native-1");
        natives.put(2, "js-native-2");
        AdView.setJsAdId(AdSize.NativeAd, "js-app-2", natives);
        // The second call replaces the stored app id with "js-app-2" but keeps the banner slot id
        // from the first call, so the stored ids are merged rather than overwritten.
        assertEquals("js-app-2", SdkPrefs.getSlotIds(app, 1, 1)[0]);
        assertEquals("js-banner", SdkPrefs.getSlotIds(app, 1, 1)[1]);

        // An empty app id and a null slot id fall back to the stored ones, and key 2 picks
        // "js-native-2".
        JSONObject stored = new JSONObject(AdView.getJSRequest(app, "", null, 2));
        assertEquals("js-app-2", stored.getJSONObject("media").getString("id"));
        assertEquals("js-native-2", stored.getJSONArray("adslots").getJSONObject(0).getString("id"));
        // Ids the caller passes in win over the stored ones.
        JSONObject given = new JSONObject(AdView.getJSRequest(app, "own-app", "own-slot", 1));
        assertEquals("own-app", given.getJSONObject("media").getString("id"));
        assertEquals("own-slot", given.getJSONArray("adslots").getJSONObject(0).getString("id"));
    }

    @Test
    public void theDebugFlagIsKeptInItsFileAndEveryRequestCarriesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdView.preLoad(app);
        File flag = new File(Environment.getExternalStorageDirectory(), ".fenvezo.sdk/fenvezo.debug/com.fenvezo.sdk/fenvezo_debug");

        AdView.setDebug(true);
        // The flag file holds just the text "true" or "false".
        assertEquals("true", new String(Files.readAllBytes(flag.toPath()), "UTF-8"));
        // The flag goes into requests of any ad type, here 4 and 2.
        assertTrue(AdRequestBuilder.buildAdRequest(app, 4, "debug-slot").getBoolean("debug"));
        AdView.setDebug(false);
        assertEquals("false", new String(Files.readAllBytes(flag.toPath()), "UTF-8"));
        assertFalse(AdRequestBuilder.buildAdRequest(app, 2, "debug-slot").getBoolean("debug"));
    }
}
