/*
 * Drives FenveZoService through Robolectric service controllers. start() builds, creates and
 * starts one with a command intent; later commands reach the same instance through
 * withIntent().startCommand with rising start ids, and stopServices destroys them all after each
 * test. Commands carry CMD plus one URL as both video_url and old_url, and APK commands add isApk
 * and MONITORS. Results are checked through StorageHelper and SdkPrefs, the recorded server
 * requests and the activities the app started.
 */
package com.fenvezo.sdk;

import static com.fenvezo.sdk.TestHost.idleUntil;
import static com.fenvezo.sdk.TestHost.requestsContaining;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.SdkPrefs;
import com.fenvezo.sdk.util.StorageHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FenveZoServiceTest {
    static final String PACKAGE = "com.example.advertised";
    /**
     * One URL each for download, install and active; the tests check that each is requested once,
     * after its matching step.
     */
    static final String MONITORS = "{\"download\": [\"http://ads.adserver.example/dl?ad=a\"],"
            + " \"install\": [\"http://ads.adserver.example/in?ad=a\"], \"active\": [\"http://ads.adserver.example/ac?ad=a\"]}";

    final Application app = RuntimeEnvironment.getApplication();
    final List<ServiceController<FenveZoService>> services = new ArrayList<ServiceController<FenveZoService>>();

    @Before
    public void device() throws Exception {
        TestHost.network(app, true);
        // Registers 100000 total, free and available blocks for / with the StatFs shadow, so
        // storage queries there get nonzero space.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        TestHost.serve("{}");
    }

    @After
    public void stopServices() {
        for (ServiceController<FenveZoService> service : services) {
            service.destroy();
        }
    }

    ServiceController<FenveZoService> start(Intent command) {
        // Flags 0 and start id 1; each further command on the same controller passes the next id.
        ServiceController<FenveZoService> service = Robolectric.buildService(FenveZoService.class, command).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    static Intent command(String cmd, String url) {
        return new Intent().putExtra("CMD", cmd).putExtra("video_url", url).putExtra("old_url", url);
    }

    static Intent newApk(String url) {
        return command(FenveZoService.CMD_NEW, url).putExtra("isApk", true).putExtra("download_ms", MONITORS);
    }

    /**
     * Drains started activities until one has the given action and returns null once none remain.
     * Skipped intents are consumed, so a later call cannot find them.
     */
    Intent nextStarted(String action) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void anApkIsDownloadedMonitoredInstalledAndCleanedUpWhenItsPackageIsAdded() throws Exception {
        // apk returns the URL of app.apk on the media host; the package name and version given
        // here are the ones checked after download and install.
        String url = TestHost.apk("app.apk", PACKAGE, 3);
        ServiceController<FenveZoService> service = start(newApk(url));
        // A second identical command while the first is downloading only shows the downloading
        // toast; the single Range=0- request below proves no second download began.
        service.withIntent(newApk(url)).startCommand(0, 2);
        idleUntil("the install", () -> nextStarted(Intent.ACTION_VIEW) != null);

        assertTrue(ShadowToast.showedToast("正在下载中"));
        // Completion, the stored APK path and the package name are all keyed by the MD5 of the
        // URL.
        assertTrue(StorageHelper.isComplete(app, StorageHelper.md5(url)));
        assertEquals(1, requestsContaining("GET /app.apk host=media.adserver.example Range=0-").size());
        String path = SdkPrefs.getApkPath(app, StorageHelper.md5(url));
        assertArrayEquals(Files.readAllBytes(new File(TestHost.FILES, "app.apk").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertEquals(PACKAGE, SdkPrefs.getApkPackageName(app, StorageHelper.md5(url)));
        idleUntil("the download monitor", () -> requestsContaining("/dl?ad=a").size() == 1);

        // The package-added broadcast for PACKAGE sends the install monitor and deletes the
        // downloaded file.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
        idleUntil("the install monitor", () -> requestsContaining("/in?ad=a").size() == 1);
        assertFalse(new File(path).exists());
    }

    @Test
    public void aDownloadedApkIsInstalledAgainOrLaunchedOnceInstalled() throws Exception {
        String url = TestHost.apk("app.apk", PACKAGE, 3);
        ServiceController<FenveZoService> service = start(newApk(url));
        idleUntil("the first install", () -> nextStarted(Intent.ACTION_VIEW) != null);

        // Starting the finished APK again opens the installer again without a new download, as the
        // single Range= request shows.
        service.withIntent(newApk(url)).startCommand(0, 2);
        idleUntil("the install again", () -> nextStarted(Intent.ACTION_VIEW) != null);
        assertEquals(1, requestsContaining("Range=").size());

        // Once the package manager reports PACKAGE at version 3 with a launcher activity, the
        // third command launches it with ACTION_MAIN and sends the active monitor.
        PackageInfo installed = new PackageInfo();
        installed.packageName = PACKAGE;
        installed.versionCode = 3;
        shadowOf(app.getPackageManager()).installPackage(installed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = PACKAGE;
        launcher.activityInfo.name = PACKAGE + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE), launcher);
        service.withIntent(newApk(url)).startCommand(0, 3);
        idleUntil("the launch", () -> nextStarted(Intent.ACTION_MAIN) != null);
        idleUntil("the active monitor", () -> requestsContaining("/ac?ad=a").size() == 1);
    }

    @Test
    public void cmdAgainResumesFromTheBreakpoint() throws Exception {
        // Bytes follow i mod 256, so any byte written at the wrong offset breaks the array
        // comparison.
        byte[] video = new byte[5000];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        TestHost.FILES.mkdirs();
        Files.write(new File(TestHost.FILES, "clip.mp4").toPath(), video);
        String url = "http://media.adserver.example/clip.mp4";
        File dir = app.getFilesDir();
        // Sets up a half-done download: known length 5000, file path keyed by the MD5 of the URL,
        // the first 2000 bytes on disk and a breakpoint of 2000.
        StorageHelper.setVideoLength(app, url, video.length);
        StorageHelper.setFilePath(app, AdUtil.md5(url), dir.getPath());
        File partial = new File(StorageHelper.getFilePath(app, AdUtil.md5(url)));
        Files.write(partial.toPath(), java.util.Arrays.copyOf(video, 2000));
        StorageHelper.setBreakpoint(app, url, 2000);

        start(command(FenveZoService.CMD_AGAIN, url));
        idleUntil("the resumed download", () -> StorageHelper.isComplete(app, StorageHelper.md5(url)));
        // The resume asks for bytes from the breakpoint to the length minus one, 2000-4999, and
        // gets a 206 partial reply.
        assertEquals(1, requestsContaining("GET /clip.mp4 host=media.adserver.example Range=2000-4999 -> 206").size());
        assertArrayEquals(video, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void aResumeThatGetsTheWholeFileWritesItFromTheStart() throws Exception {
        byte[] video = new byte[5000];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        new File(TestHost.FILES, "whole").mkdirs();
        Files.write(new File(TestHost.FILES, "whole/clip.mp4").toPath(), video);
        String url = "http://media.adserver.example/whole/clip.mp4";
        StorageHelper.setVideoLength(app, url, video.length);
        StorageHelper.setFilePath(app, AdUtil.md5(url), app.getFilesDir().getPath());
        File partial = new File(StorageHelper.getFilePath(app, AdUtil.md5(url)));
        Files.write(partial.toPath(), java.util.Arrays.copyOf(video, 2000));
        StorageHelper.setBreakpoint(app, url, 2000);

        start(command(FenveZoService.CMD_AGAIN, url));
        idleUntil("the download", () -> StorageHelper.isComplete(app, StorageHelper.md5(url)));
        // When the reply carries the whole file, the saved file must equal the 5000 source bytes,
        // not the 2000-byte prefix followed by the whole reply.
        assertArrayEquals(video, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void aDownloadCutShortKeepsItsBreakpointAndCanBeStartedAgain() throws Exception {
        TestHost.FILES.mkdirs();
        Files.write(new File(TestHost.FILES, "short.mp4").toPath(), new byte[3000]);
        String url = "http://media.adserver.example/short.mp4";
        // The length known from an earlier reply; the server now sends less and ends cleanly.
        StorageHelper.setVideoLength(app, url, 4000);
        StorageHelper.setFilePath(app, AdUtil.md5(url), app.getFilesDir().getPath());

        // The server sends 3000 of the 4000 bytes expected; the breakpoint stops at 3000 and the
        // downing flag is cleared.
        ServiceController<FenveZoService> service = start(command(FenveZoService.CMD_NEW, url));
        idleUntil("the short reply", () -> StorageHelper.getBreakpoint(app, url) == 3000 && !StorageHelper.isDowning(app, url));
        service.withIntent(command(FenveZoService.CMD_NEW, url)).startCommand(0, 2);
        // A second start resumes at the breakpoint, asking for 3000-3999, and the file still
        // counts as incomplete.
        idleUntil("the second start", () -> requestsContaining("GET /short.mp4 host=media.adserver.example Range=3000-3999").size() == 1);
        assertFalse(StorageHelper.isComplete(app, StorageHelper.md5(url)));
    }

    @Test
    public void pendingDownloadsStartAgainWhenWifiComesBackAndNeedWifiToStart() throws Exception {
        String url = TestHost.apk("app.apk", PACKAGE, 3);
        // stall(true) keeps the download from finishing, so it is still pending while the network
        // drops and returns. The finally block releases it so later steps and tests are not held.
        TestHost.stall(true);
        try {
            start(newApk(url));
            TestHost.network(app, false);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            TestHost.network(app, true);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Looks through started services for a CMD_AGAIN command aimed at this service and
            // URL; other started services are consumed on the way.
            idleUntil("the restart", () -> {
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (FenveZoService.CMD_AGAIN.equals(started.getStringExtra("CMD"))) {
                        assertEquals(FenveZoService.class.getName(), started.getComponent().getClassName());
                        assertEquals(url, started.getStringExtra("video_url"));
                        return true;
                    }
                }
                return false;
            });
        } finally {
            TestHost.stall(false);
        }
        // Once released, the restarted download completes.
        idleUntil("the stalled download", () -> StorageHelper.isComplete(app, StorageHelper.md5(url)));

        TestHost.network(app, false);
        // With the network off, a new APK command only shows the wifi toast and never requests the
        // file.
        start(newApk(TestHost.apk("other.apk", "com.example.other", 1)));
        idleUntil("the wifi toast", () -> ShadowToast.showedToast("请切换至WIFI模式后下载"));
        assertEquals(0, requestsContaining("GET /other.apk host=media.adserver.example Range").size());
    }
}
