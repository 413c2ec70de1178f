/*
 * Robolectric tests for the request and reply log switched by AdView.setLogSwitch. They check
 * where today's log file is written and that older log files are deleted. Each of the four ad
 * kinds and the JS log add an entry, labelled per kind. With the switch off nothing is written,
 * and a teardown turns the switch off again after every test.
 */
package com.fenvezo.sdk;

import static com.fenvezo.sdk.TestHost.idleUntil;
import static com.fenvezo.sdk.TestHost.requestsContaining;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestLogTest {
    final Activity activity = TestHost.hostActivity();
    /**
     * The log file is named after the current local day, so each day gets its own file.
     */
    final String today = "reqRes" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";

    @After
    public void switchOff() {
        AdView.setLogSwitch(false);
        // The virtual clock must move on for the writer to stop, or its work could leak into the
        // next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the writer stops once its queue is empty
    }

    static String read(File file) throws Exception {
        // A missing file reads as empty, so polling can begin before the writer has created it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void eachAdRequestAndReplyIsWrittenUnderExternalStorageAndOldLogsAreDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), ".fenvezo.sdk/fenvezo.ad.log/com.fenvezo.sdk");
        dir.mkdirs();
        File old = new File(dir, "reqRes2020-01-01.txt");
        // An empty file with an older day's name, which the writer is expected to delete.
        old.createNewFile();
        // An empty inventory makes every request fail, so each logged reply is the failure object.
        TestHost.serve("{}");
        AdView.setLogSwitch(true);

        new AdView(activity, AdSize.Banner, "log-banner").setListener(new RecordingListener());
        new AdView(activity, AdSize.SplashAd, "log-splash").setListener(new RecordingListener());
        new AdView(activity, AdSize.InterstitialAd, "log-inter").setListener(new RecordingListener());
        new NativeAds(activity, "log-native").setListener(new RecordingListener());
        File log = new File(dir, today);
        // Each of the four ad kinds writes its own label, and the test waits until all four are in
        // the file.
        idleUntil("four logged requests", () -> read(log).contains("横幅广告") && read(log).contains("开屏广告")
                && read(log).contains("插屏广告") && read(log).contains("原生广告"));
        assertTrue(read(log).contains("\"response json\":{\"success\":false,\"error_code\":\"40400\"}"));
        assertFalse(old.exists());

        // The response is passed URL-encoded. The log decodes it and writes the tab inside the
        // string as a single space.
        AdView.writeJsLog(activity, "{\"js\":1}", URLEncoder.encode("{\"ads\":[\"a\tb\"]}", "UTF-8"));
        idleUntil("the JS log", () -> read(log).contains("JS广告"));
        assertTrue(read(log).contains("\"response json\":{\"ads\":[\"a b\"]}"));
    }

    @Test
    public void withTheSwitchOffNothingIsWrittenAndWithoutExternalStorageTheLogGoesUnderTheFilesFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File dir = new File(activity.getFilesDir(), ".fenvezo.sdk/fenvezo.ad.log/com.fenvezo.sdk");
        TestHost.serve("{}");
        // Both calls happen with the switch off, so neither may create the log folder.
        AdView.writeJsLog(activity, "{\"js\":\"off\"}", "");
        new NativeAds(activity, "unlogged-native").setListener(new RecordingListener());
        idleUntil("the request", () -> !requestsContaining("slot=unlogged-native").isEmpty());
        // Gives a background writer time to act, since the absence of the folder cannot be polled
        // for.
        Thread.sleep(1000);
        assertFalse(dir.exists());

        AdView.setLogSwitch(true);
        AdView.writeJsLog(activity, "{\"js\":\"on\"}", "");
        // With external storage removed the same folder path is used under the app's files folder.
        idleUntil("the JS log", () -> read(new File(dir, today)).contains("JS广告"));
        // The file holds a single JSON object, trimmed of its line ending, whose "request json"
        // field keeps the request passed in.
        JSONObject entry = new JSONObject(read(new File(dir, today)).trim());
        assertTrue(entry.getString("request json").contains("on"));
    }
}
