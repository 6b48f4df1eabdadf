/*
 * Completion listener for BaseCaptureActivity's beep player; seeking to zero lets the next start
 * play the sound from the beginning.
 */
package com.renvivex.qrscanlib.capture;

import android.media.MediaPlayer;

class BeepListener implements MediaPlayer.OnCompletionListener {
	final BaseCaptureActivity activity;

	BeepListener(BaseCaptureActivity activity){
	this.activity = activity;
	}
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	}
