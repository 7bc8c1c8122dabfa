/*
 * Forwards MediaPlayer buffering progress to the owning service, which rebroadcasts it as an
 * INTENT_BUFFERING intent.
 */
package com.jalrivik.radio;

import android.media.MediaPlayer;
import android.util.Log;

final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	final RadioPlayer player;

	BufferingListener(RadioPlayer player) {
		this.player = player;
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.i("MRadioPlayer", "Buffering: " + percent);

		// When the player has no service, the update is only logged.
		if (player.service != null) {
			player.service.notifyBuffering(percent, percent);
		}
	}
}
