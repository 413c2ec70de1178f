package com.fenvezo.sdk.core;

import static com.fenvezo.sdk.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvezo.sdk.AdSize;
import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.FenveZoService;
import com.fenvezo.sdk.RecordingListener;
import com.fenvezo.sdk.TestHost;
import com.fenvezo.sdk.util.StorageHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoAdPlayerTest {
    static final String NATIVE_VIDEO = "http://media.adserver.example/cdn/video/1025_7e5fc12281.mp4";
    static final String SPLASH_VIDEO = "http://media.adserver.example/cdn/video/1454_56cf1a335f.mp4";

    final Activity activity = TestHost.hostActivity();
    final FrameLayout root = new FrameLayout(activity);
    /**
     * Adds the ad view to the layout on onAdReady, as a host app would; only after that does the
     * view have a parent.
     */
    final RecordingListener listener = new RecordingListener() {
        @Override
        public void onAdReady() {
            super.onAdReady();
            root.addView(adView); // the app shows the ad view once it is ready
        }
    };
    AdView adView;

    @Before
    public void host() throws Exception {
        TestHost.serve("{\"video-host\": [{\"type\": 1, \"html_snippet\": \"x\"}]}");
        activity.setContentView(root);
        adView = new AdView(activity, AdSize.Banner, "video-host");
        adView.setListener(listener);
    }

    /** What the device's media framework knows of the downloaded file: a three-second video. */
    void mediaInfo(String videoUrl) {
        // The local path is keyed by the md5 of the URL, the same key that isComplete and
        // setComplete use. ShadowMediaPlayer only prepares a data source that has registered info;
        // here that is 3000 ms long with no preparation delay.
        String file = StorageHelper.getFilePath(activity, StorageHelper.md5(videoUrl));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** The window shows the player's surface; the media framework then reports the file prepared. */
    void surfaceCreatedThenPrepared(VideoAdPlayer player) {
        // Robolectric creates no real surface, so each callback on the fake holder is called by
        // hand. Idling then runs the work the player posted to the main looper.
        for (SurfaceHolder.Callback callback : shadowOf(player.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(player.surfaceView.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNativeVideoIsDownloadedFirstThenPlaysMutedAndATapTurnsTheSoundOn() throws Exception {
        TestHost.network(activity, true);
        // Registers 100000 total, free and available blocks for the root path.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        new File(TestHost.FILES, "cdn/video").mkdirs();
        Files.write(new File(TestHost.FILES, "cdn/video/1025_7e5fc12281.mp4").toPath(), new byte[4096]);
        VideoAdPlayer player = new VideoAdPlayer(activity, adView, true, 1);
        player.playOrDownload();
        // The file is not yet complete, so the first call reports a failure and starts a download
        // service instead of playing.
        assertEquals("[onAdFailed Ad resources are not ready,it will be downloaded in the WiFi state]", listener.events.toString());

        Intent download = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric does not run started services by itself, so the test builds one from the
        // captured intent and delivers the start command.
        ServiceController<FenveZoService> service = Robolectric.buildService(FenveZoService.class, download).create().startCommand(0, 1);
        idleUntil("the video download", () -> StorageHelper.isComplete(activity, StorageHelper.md5(NATIVE_VIDEO)));
        service.destroy();

        mediaInfo(NATIVE_VIDEO);
        // With the file now complete, the same call attaches the video container to the ad view.
        player.playOrDownload();
        assertSame(adView, player.videoContainer.getParent());
        surfaceCreatedThenPrepared(player);
        assertTrue(listener.events.toString(), listener.events.toString().endsWith("onAdReady, onAdShow]"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
        // Playback starts muted, at a left volume of 0.
        assertEquals(0f, shadowOf(player.mediaPlayer).getLeftVolume(), 0);
        assertEquals(View.INVISIBLE, player.countdownText.getVisibility());

        MovieImageView muted = player.soundGifView;
        // A tap sets the volume to 1 and replaces the sound icon view.
        player.surfaceView.performClick();
        assertEquals(1f, shadowOf(player.mediaPlayer).getLeftVolume(), 0);
        assertNotSame(muted, player.soundGifView);

        // Clicking the container's second child removes the ad view from its parent and clears the
        // player's mediaPlayer.
        player.videoContainer.getChildAt(1).performClick();
        assertNull(adView.getParent());
        assertNull(player.mediaPlayer);
    }

    @Test
    public void aSplashVideoCountsDownAndIsDismissedAtCompletion() throws Exception {
        // Records a file path and marks the splash video complete, so this test needs no download
        // or network setup.
        StorageHelper.setFilePath(activity, StorageHelper.md5(SPLASH_VIDEO), activity.getFilesDir().getPath());
        StorageHelper.setComplete(activity, StorageHelper.md5(SPLASH_VIDEO));
        mediaInfo(SPLASH_VIDEO);
        VideoAdPlayer player = new VideoAdPlayer(activity, adView, false, 2);
        player.playOrDownload();
        surfaceCreatedThenPrepared(player);

        assertEquals(View.VISIBLE, player.countdownText.getVisibility());
        idleUntil("the countdown", () -> player.countdownText.getText().toString().endsWith(" sec"));
        // Completion reports onAdDismissed and shows the first-frame view. After the queued work
        // runs, the player is in STARTED again.
        shadowOf(player.mediaPlayer).invokeCompletionListener();
        assertTrue(listener.has("onAdDismissed"));
        assertEquals(View.VISIBLE, player.firstFrameView.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());

        player.pause();
        // Pausing and then destroying leaves the shadow player in END, and the field still holds
        // it.
        player.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());
    }
}
