/*
 * Sends broadcasts to the app and checks what FenvezoReceiver starts. A download-complete
 * broadcast installs the APK only when its id is listed in the DOWNLIST preference and the
 * download succeeded. Each system and notification action in the table is forwarded as a service
 * intent to the notification class, with the matching command in the action extra.
 */
package com.fenvezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenvezoReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();
    final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * Enqueues a request to the shadow download manager with the APK as destination and sets the
     * status its query reports.
     */
    long download(int status, File file) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://media.adserver.example/app.apk"))
                .setDestinationUri(Uri.fromFile(file));
        long id = downloads.enqueue(request);
        shadowOf(request).setStatus(status);
        return id;
    }

    /**
     * Broadcasts completion for the id, then idles the main looper so the receiver has run before
     * the test checks.
     */
    void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSuccessfulListedDownloadIsInstalledAndOthersAreNot() {
        File apk = new File(app.getFilesDir(), "app.apk");
        long listed = download(DownloadManager.STATUS_SUCCESSFUL, apk);
        long failed = download(DownloadManager.STATUS_FAILED, apk);
        long unlisted = download(DownloadManager.STATUS_SUCCESSFUL, apk);
        // DOWNLIST is a JSON array of objects with a downloadid field; the unlisted id is left
        // out, and commit writes it before any broadcast.
        app.getSharedPreferences("default", 0).edit()
                .putString("DOWNLIST", "[{\"downloadid\": " + listed + "}, {\"downloadid\": " + failed + "}]").commit();

        complete(listed);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent points at the download's destination file, with the APK MIME type.
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        complete(failed);
        complete(unlisted);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void systemAndNotificationBroadcastsAreForwardedToTheNotificationService() {
        // Each row pairs a broadcast action with the command the receiver forwards; connectivity,
        // phone state and boot all map to a service restart.
        String[][] forwarded = {
                {Intent.ACTION_USER_PRESENT, FenvezoReceiver.CMD_NOTIFICATION_USER_PRESENT},
                {FenvezoReceiver.NOTIFICATION_CREATE_ACTION, FenvezoReceiver.CMD_CREATE_NOTIFICATION},
                {FenvezoReceiver.NOTIFICATION_REFRESH_CONFIG, FenvezoReceiver.CMD_REFRESH_OTACONFIG},
                {ConnectivityManager.CONNECTIVITY_ACTION, FenvezoReceiver.CMD_SERVICE_RESTART},
                {TelephonyManager.ACTION_PHONE_STATE_CHANGED, FenvezoReceiver.CMD_SERVICE_RESTART},
                {Intent.ACTION_BOOT_COMPLETED, FenvezoReceiver.CMD_SERVICE_RESTART}};
        for (String[] broadcast : forwarded) {
            app.sendBroadcast(new Intent(broadcast[0]));
            shadowOf(Looper.getMainLooper()).idle();
            Intent command = shadowOf(app).getNextStartedService();
            assertEquals(FenvezoReceiver.NOTIFICATION_CLASS_NAME, command.getComponent().getClassName());
            assertEquals(FenvezoReceiver.NOTIFICATION_SERVICE_ACTION, command.getAction());
            // The broadcast action is the failure message, so a mismatch names its row.
            assertEquals(broadcast[0], broadcast[1], command.getStringExtra("action"));
        }
    }
}
