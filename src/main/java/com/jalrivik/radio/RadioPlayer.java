/*
 * Wraps one MediaPlayer for an internet audio stream. play sets up the listeners and starts
 * asynchronous preparation, and those listeners report readiness, buffering and failure back to
 * the owning service. Setup failures go straight to service.reportError, which stops the service.
 */
package com.jalrivik.radio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public final class RadioPlayer {
	/**
	 * Package-visible so the listener classes can reach the service and the player.
	 */
	MRadioService service;
	MediaPlayer mediaPlayer;

	public RadioPlayer(MRadioService service) {
		this.service = service;
	}

	/**
	 * Stops only if the player is currently playing, then releases and clears it so the next play
	 * builds a new one.
	 */
	public final void stop() {
		Log.i("MRadioPlayer", "Radio Stop");
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public final void play(String source) {
		// An existing player is reset first, which returns it to the idle state that setDataSource
		// requires.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			try {
				mediaPlayer.reset();
			} catch (Exception e) {
				Log.i("MRadioPlayer", "Reset exception: " + e.toString());
			}
		}
		mediaPlayer.setOnPreparedListener(new PreparedListener(this));
		mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
		mediaPlayer.setOnBufferingUpdateListener(new BufferingListener(this));
		try {
			Log.i("MRadioPlayer", "Source: " + source);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(source);
			// Returns at once. PreparedListener starts playback when the stream is ready;
			// otherwise PlayerErrorListener reports the failure.
			mediaPlayer.prepareAsync();
		} catch (IllegalStateException exc) {
			if (service != null) {
				service.reportError(new Throwable(exc.toString()));
			}
			exc.printStackTrace();
		} catch (IOException exc) {
			if (service != null) {
				service.reportError(new Throwable(exc.toString()));
			}
			exc.printStackTrace();
		} catch (Exception exc) { // e.g. a SecurityException or
									// IllegalArgumentException
			if (service != null) {
				service.reportError(new Throwable(exc.toString()));
			}
			exc.printStackTrace();
		}
	}
}
