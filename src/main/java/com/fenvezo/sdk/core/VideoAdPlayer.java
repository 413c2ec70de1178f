/*
 * Plays a locally cached video ad inside an AdView, with a mute toggle, an optional close button,
 * a countdown for splash ads and a first-frame image that covers the surface while the video is
 * not running. playOrDownload checks the cache; if the file is there, setupPlayer builds the
 * views, attaches the AdView hidden to the activity window so its surface gets created, and starts
 * playback. The surface callback then pauses, detaches the AdView and reports it ready once;
 * VideoPreparedListener and PlaybackStarter start the video, and completion calls startPlayback
 * again. playing, soundOn and countdownSeconds are shared between these callbacks and the
 * countdown thread.
 */
package com.fenvezo.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.StorageHelper;

import java.io.IOException;

public class VideoAdPlayer {
	String videoUrl;
	public RelativeLayout videoContainer;
	SurfaceView surfaceView;
	MediaPlayer mediaPlayer;
	MovieImageView soundGifView;
	AdView adView;
	ImageView soundImage;
	ImageView firstFrameView;
	TextView countdownText;
	long startTime;
	Context context;
	/**
	 * Seconds left on the countdown; -1 until PlaybackStarter sets it from the duration, and
	 * CountdownThread stops once it drops below 0.
	 */
	int countdownSeconds = -1;
	boolean stopped = false;
	Thread countdownThread;
	private boolean showCloseButton = true;
	/**
	 * Survives restarts because playVideo applies it to the volume each time it prepares the
	 * player.
	 */
	boolean soundOn = false;
	/**
	 * Ensures onAdReady and the detach happen once, even if the surface is created again.
	 */
	boolean readyNotified = false;
	/**
	 * Guards playVideo against preparing twice; pause, completion and playback errors clear it so
	 * playback can start again.
	 */
	public boolean playing = false;
	private int type = 0;//1为原生，2为开屏

	public VideoAdPlayer(Context context, AdView targetView,
			boolean showCloseButton,int type) {
		super();
		this.context = context;
		adView = targetView;
		this.showCloseButton = showCloseButton;
		this.type = type;
		// The type picks the video to play; any other value reports failure and leaves videoUrl
		// null.
		if(type == 1){
			videoUrl = "http://media.adserver.example/cdn/video/1025_7e5fc12281.mp4";
		}else if(type == 2){
			videoUrl = "http://media.adserver.example/cdn/video/1454_56cf1a335f.mp4";
		}else{
			adView.getListener().onAdFailed("video ad type is error between native 1 or splash 2!!!!");
		}
		
	}

	public void playOrDownload() {
		
		// The cache key is the md5 of the video URL; the same key locates the file in
		// startPlayback.
		if (!StorageHelper.isComplete(context,
				StorageHelper.md5(videoUrl))) {

			// When the file is missing, the download service is started by class name with command
			// CMD_NEW and failure is reported, so nothing plays on this call.
			Intent intent = new Intent();
			intent.setClassName(context,
					"com.fenvezo.sdk.FenveZoService");
			intent.putExtra("CMD", "CMD_NEW");
			intent.putExtra("video_url", videoUrl);
			intent.putExtra("old_url", videoUrl);
			context.startService(intent);
			AdLog.debug("download video file ");
			adView.getListener().onAdFailed(
					"Ad resources are not ready,it will be downloaded in the WiFi state");
			return;

		} else {

			setupPlayer();
		}
	}

	public void setupPlayer() {
		initViews(context);

		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Taps on the video toggle sound; the first unmute also removes the pulsing sound
				// hint.
				if (soundGifView.getVisibility() == View.GONE)
					return;
				
				if (mediaPlayer == null  || soundGifView ==null) return;
				
				if (soundOn == false) {
					mediaPlayer.setVolume(1, 1);
					soundOn = true;
					addHasSoundIcon(context);
					
					if(soundImage!=null && soundImage.getVisibility()==View.VISIBLE){
						soundImage.clearAnimation();	
						soundImage.setVisibility(View.GONE);
						
					}

				} else {
					mediaPlayer.setVolume(0, 0);
					addNoSoundIcon(context);
					soundOn = false;
				}

			}
		});
		/**
		 * setup media player
		 */
		mediaPlayer = new MediaPlayer();
		surfaceView.getHolder().setKeepScreenOn(true);
		// Only surfaceCreated is overridden; the posted work runs after the callback returns, on
		// adView's handler.
		surfaceView.getHolder().addCallback(new SurfaceCallback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				super.surfaceCreated(holder);
			
				adView.handler.post(new Runnable() {
					@Override
					public void run() {
						if (readyNotified) {
							return;
						} else {
							// Undoes attachToWindow: pauses playback, removes the AdView from the
							// decor view and makes it visible.
							detachFromParent();
							adView.getListener().onAdReady();
							readyNotified = true;
						}
					}
					});
			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {

					AdLog.debug("video ad OnCompletionListener!!!");
					// Cleared before startPlayback so playVideo's guard lets the replay through.
					playing = false;
					try {
						if(countdownThread!=null) countdownThread.interrupt();
					} catch (Exception e) {
						e.printStackTrace();
					}
					AdLog.debug("play at OnCompletionListener on Video!!!");
					// Splash ads report dismissal at the end of each run, while the video itself
					// is started again below.
					if(isSplash()){
						adView.getListener().onAdDismissed();
					}
					
					// The first-frame image covers the surface until PlaybackStarter hides it 500
					// ms after the next start.
					firstFrameView.setVisibility(View.VISIBLE);
					startPlayback();
				}
			});

		// Called last so the click listener, surface callback and completion listener are in place
		// before playback starts.
		attachToWindow();
	}



	/**
	 * attach the ad view, hidden, to the activity's decor view and start playback
	 */
	private void attachToWindow() {
		// Requires context to be an Activity; the AdView is added invisible and centred on its
		// decor view so the SurfaceView gets a surface.
		ViewGroup rootContainer = (ViewGroup) ((Activity) context).getWindow()
				.getDecorView();
		FrameLayout.LayoutParams videoLp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		videoLp.gravity = Gravity.CENTER;
		adView.setFocusable(true);
		adView.setFocusableInTouchMode(true);
		rootContainer.addView(adView, videoLp);
		adView.setVisibility(View.INVISIBLE);
		startPlayback();

		AdLog.debug("create small video ad  success!!!!");
	}

	/**
	 * pause and detach from parent once the surface has been created, then show the ad view
	 */
	final void detachFromParent() {
		try {
			pause();
			if (adView.getParent()!= null) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}

			AdLog.debug("small video ad remove success!!!!");
		} catch (Exception e) {
			AdLog.error(e);
		}

		adView.setVisibility(View.VISIBLE);

	}

	public void startPlayback() {
		try {
			// Stops any countdown from an earlier run before a new prepare.
			if (countdownThread != null) {
				countdownThread.interrupt();
			}

			playVideo(StorageHelper.getFilePath(context,
					StorageHelper.md5(videoUrl)));

		} catch (Exception e) {
			// An IOException from setDataSource or prepare lands here; clearing playing lets a
			// later call retry.
			playing = false;
		}
	}

	/**
	 * play video
	 * 
	 * @param url
	 */
	private void playVideo(String url) throws IOException {
		AdLog.debug("play video ad!!!!");

		if (playing)
			return;

		playing = true;

		// reset returns the player to the idle state so setDataSource is accepted again on
		// replays.
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDataSource(url);
		mediaPlayer.setDisplay(surfaceView.getHolder());
		if (soundOn) {
			mediaPlayer.setVolume(1, 1);
		} else {
			mediaPlayer.setVolume(0, 0);
		}

		// Blocks until the local file is ready to play.
		mediaPlayer.prepare();
		mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));

	}

	public void pause() {
		if(mediaPlayer.isPlaying())
			mediaPlayer.pause();
		// Cleared even when the player was not playing, so the next startPlayback is never stopped
		// by the guard.
		playing = false;
		
		try {
			if(countdownThread!=null) countdownThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		firstFrameView.setVisibility(View.VISIBLE);
	}

	/**
	 * Pulses soundImage at the start of playback; built in initViews and started by
	 * PlaybackStarter.
	 */
	Animation soundAnimation;
	
	// builds the video surface, controls and first-frame overlay
	private void initViews(Context context) {
		videoContainer = new RelativeLayout(context);

		surfaceView = new SurfaceView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		videoContainer.addView(surfaceView, layoutParams);

		ImageView closeBtn = new ImageView(context);
		Bitmap closeBitmap = AdUtil.loadResBitmap("lp_close_btn.png");
		closeBtn.setImageBitmap(closeBitmap);

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                
				// If the container's parent is the AdView, that AdView is removed from its own
				// parent first; then the player is stopped, released and set to null, which makes
				// the sound toggle ignore later taps.
				if(showCloseButton){
					try {
	                	ViewGroup parent = (ViewGroup) videoContainer.getParent();
	                	if(parent instanceof AdView){
	                		((ViewGroup) parent.getParent()).removeView(parent);
	                	}
						parent.removeView(videoContainer);
						videoContainer.removeAllViews();
						
						if(mediaPlayer!=null){
							if(mediaPlayer.isPlaying()) mediaPlayer.stop();
							
							AdLog.debug("video close has done,mplayer release!!!!!");
							mediaPlayer.release();
							mediaPlayer = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		});

		// A 30 dp square: at density 2.0 this is 60 by 60 px.
		RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams((int) (30 * AdRequestBuilder.getDisplayMetrics(context).density),
				(int) (30 * AdRequestBuilder.getDisplayMetrics(context).density));
		closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				if (showCloseButton)
					videoContainer.addView(closeBtn, closeBtnParams);


		countdownText = new TextView(context);
		countdownText.setTextColor(Color.WHITE);

		RelativeLayout.LayoutParams countdownTextLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		countdownTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		countdownTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		videoContainer.addView(countdownText, countdownTextLayoutParams);

		// Only splash ads show the countdown; native ads keep it invisible but still laid out.
		if (!isSplash()) {
			countdownText.setVisibility(View.INVISIBLE);
		} 

		addNoSoundIcon(context);

		soundImage = new ImageView(context);
		Bitmap soundBitmap = AdUtil.loadResBitmap("video_sound.png");
		soundImage.setImageBitmap(soundBitmap);

		RelativeLayout.LayoutParams soundImageParams = new RelativeLayout.LayoutParams((int) (50 * AdRequestBuilder.getDisplayMetrics(context).density),
				(int) (50 * AdRequestBuilder.getDisplayMetrics(context).density));
		soundImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		videoContainer.addView(soundImage, soundImageParams);

		// Scales from 1 to 1.5 about its centre over 1200 ms; a repeat count of 2 means three
		// runs, 3600 ms in all, after which the image is removed.
		soundAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		soundAnimation.setRepeatCount(2);
		soundAnimation.setDuration(1200);
		soundAnimation.setFillAfter(false);
		soundAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				videoContainer.removeView(soundImage);
			}
		});

		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		firstFrameView = new ImageView(context);
		
		// For a type other than 1 or 2 the overlay gets a null bitmap.
		Bitmap frameBitmap = null;
		if(type == 1){
			frameBitmap = AdUtil.loadResBitmap("native_first_frame.jpg");
		}else if(type == 2){
			frameBitmap = AdUtil.loadResBitmap("splash_first_frame.jpg");
		}
		firstFrameView.setImageBitmap(frameBitmap);
		firstFrameView.setScaleType(ImageView.ScaleType.FIT_XY);
		videoContainer.addView(firstFrameView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		videoContainer.bringToFront();
		
		// The container fills the AdView; firstFrameView, added last, is drawn over the surface
		// and the controls.
		adView.addView(videoContainer, containerParams);
	}

	private boolean isSplash(){
		if(type == 2) return true;
		
		return false;
	}
	
	final void addNoSoundIcon(Context context) {

		// Removing the old icon first keeps a single sound icon in the container.
		if (videoContainer!=null && soundGifView != null) {
			videoContainer.removeView(soundGifView);
		}

		soundGifView = new MovieImageView(context, "no_sound.gif");

		// 30 by 12 dp at the top left with 5 dp margins; at density 2.0 that is 60 by 24 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (30 * AdRequestBuilder.getDisplayMetrics(context).density),
				(int) (12 * AdRequestBuilder.getDisplayMetrics(context).density));

		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = AdUtil.dp2px(context, 5);
		params.leftMargin = AdUtil.dp2px(context, 5);

		videoContainer.addView(soundGifView, params);

	}

	final void addHasSoundIcon(Context context) {
		
		if (videoContainer!=null && soundGifView != null) {
			videoContainer.removeView(soundGifView);
		}

		soundGifView = new MovieImageView(context, "has_sound.gif");

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (30 * AdRequestBuilder.getDisplayMetrics(context).density),
				(int) (12 * AdRequestBuilder.getDisplayMetrics(context).density));

		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = AdUtil.dp2px(context, 5);
		params.leftMargin = AdUtil.dp2px(context, 5);
		

		videoContainer.addView(soundGifView, params);

	}

	class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			AdLog.debug("surface view surfaceChanged!!!");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			AdLog.debug("surface view surfaceCreated!!!");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// do nothing
		}

	}

	class CountdownThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// Posts one update per second on adView's handler; with countdownSeconds at 15 it
				// shows 15 down to 0 and exits at -1, and an interrupt during sleep throws and
				// ends the thread.
				while (countdownSeconds >= 0) {
					adView.handler.post(updateCountdownTask);
					Thread.sleep(1000);
					countdownSeconds--;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	Runnable updateCountdownTask = new Runnable() {

		@Override
		public void run() {
			// Reads countdownSeconds when the handler runs it, not when it was posted.
			if (countdownText != null) {
				countdownText.setText(countdownSeconds + " sec");
			}

		}
	};
	
	private Thread playbackThread;

	/**
	 * Stops and releases the media player; any exception is logged rather than thrown.
	 */
	public void destroy() {
		try {
			if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) mediaPlayer.stop();
					AdLog.debug("destroy ad,mplayer release!!!!!");
					mediaPlayer.release();
			}
			if (playbackThread != null) {
				playbackThread.interrupt();
				playbackThread = null;
				// set time break point
				StorageHelper.setBreakpoint(context,
						StorageHelper.md5(videoUrl), startTime);
			}

		} catch (Exception e) {
			AdLog.error(e);
		}
	}
}
