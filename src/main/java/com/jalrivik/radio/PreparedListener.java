/*
 * When asynchronous preparation finishes, announces playback through the service and starts the
 * prepared MediaPlayer.
 */
package com.jalrivik.radio;

import android.media.MediaPlayer;
import android.util.Log;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
	final RadioPlayer player;

	PreparedListener(RadioPlayer player) {
		this.player = player;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		Log.i("MRadioPlayer", "Prepared...");
		if (player.service != null) {
			player.service.notifyPlay();
		}
		// start is only valid once prepareAsync has completed, which is why it is called from this
		// callback.
		player.mediaPlayer.start();
	}
}
