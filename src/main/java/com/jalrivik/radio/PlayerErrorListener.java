/*
 * Turns a MediaPlayer error into a stop broadcast and then an error broadcast carrying the what
 * and extra codes. The error broadcast path also stops the service.
 */
package com.jalrivik.radio;

import android.media.MediaPlayer;
import android.util.Log;

final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	final RadioPlayer player;

	PlayerErrorListener(RadioPlayer player) {
		this.player = player;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		String errMsg = "what: " + what + " extra: " + extra;

		Log.i("MRadioPlayer", "Error... " + errMsg);
		if (player.service != null) {
			player.service.notifyStop();
		}
		if (player.service != null) {
			player.service.reportError(new Throwable(errMsg));
		}
		// Returning false marks the error as unhandled, so MediaPlayer goes on to call any
		// completion listener.
		return false;
	}
}
