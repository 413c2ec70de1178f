/*
 * Runs on the ad view's handler once the media player is prepared: starts the video, reports the
 * ad as shown, starts the sound hint animation, derives the countdown from the duration and starts
 * a fresh countdown thread.
 */
package com.fenvezo.sdk.core;

import android.view.View;

import com.fenvezo.sdk.util.AdLog;

/**
 * starts playback and the countdown once the player is prepared
 */
class PlaybackStarter implements Runnable {

	final VideoPreparedListener listener;

	PlaybackStarter(VideoPreparedListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.videoPlayer.mediaPlayer.start();
		listener.videoPlayer.adView.getListener().onAdShow();
		
		if(listener.videoPlayer.soundAnimation!=null)
		listener.videoPlayer.soundImage.startAnimation(listener.videoPlayer.soundAnimation);
		
	
		// The duration is in milliseconds and integer division drops the remainder, so 15400 ms
		// gives 15, which CountdownThread then counts down to 0.
		listener.videoPlayer.countdownSeconds = listener.videoPlayer.mediaPlayer.getDuration() / 1000;

		int videoWidth = listener.videoPlayer.mediaPlayer.getVideoWidth();
		int videoHeight = listener.videoPlayer.mediaPlayer.getVideoHeight();
		AdLog.debug("video ad width= " + videoWidth
				+ "  height= " + videoHeight);

		

		if(listener.videoPlayer.firstFrameView != null && listener.videoPlayer.firstFrameView.getVisibility() == View.VISIBLE){
        	
        	// Delayed by 500 ms, so the first-frame overlay still covers the surface for the first
        	// half second of playback.
        	listener.videoPlayer.adView.getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					listener.videoPlayer.firstFrameView.setVisibility(View.GONE);
				}
			}, 500);
        	
        	AdLog.debug("set first frame image gone!!!");
        }
		
		listener.videoPlayer.countdownThread = listener.videoPlayer.new CountdownThread();
		listener.videoPlayer.countdownThread.start();

	}
}
