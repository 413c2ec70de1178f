/*
 * Media player prepare callback that hands the playback start to a PlaybackStarter posted on the
 * ad view's handler, so it runs on that handler's thread.
 */
package com.fenvezo.sdk.core;

import android.media.MediaPlayer;

	/**
	 * play at mediaplayer prepared
	 */
	class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

		final VideoAdPlayer videoPlayer;

		VideoPreparedListener(VideoAdPlayer videoPlayer) {
			this.videoPlayer = videoPlayer;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			videoPlayer.adView.handler.post(new PlaybackStarter(this));
		}
	}
