/*
 * Routes the service's play, stop and error broadcasts to the main activity's matching callbacks.
 * The activity creates and registers it in onCreate and unregisters it in onDestroy.
 */
package com.jalrivik.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ActionReceiver extends BroadcastReceiver {
	final MRadioMain activity;

	ActionReceiver(MRadioMain activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		// An exception here, such as one from an intent with no action, is printed and swallowed.
		try {
			String action = intent.getAction();
			if (action.equals(MRadioService.INTENT_PLAY)) {
				activity.onPlaybackStarted();
			} else if (action.equals(MRadioService.INTENT_STOP)) {
				activity.onPlaybackStopped();
			} else if (action.equals(MRadioService.INTENT_EXCEPTION)) {
				String message = intent
						.getStringExtra(MRadioService.KEY_MESSAGE);
				activity.showError(message);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
