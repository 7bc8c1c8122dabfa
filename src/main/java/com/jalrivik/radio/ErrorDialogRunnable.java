/*
 * Shows an error alert for a service failure from the activity's handler, then returns the play
 * control to its stopped state.
 */
package com.jalrivik.radio;

import android.app.AlertDialog;

import com.syndication.lemix2012.R;

final class ErrorDialogRunnable implements Runnable {
	final MRadioMain activity;

	private final String message;

	ErrorDialogRunnable(MRadioMain mainActivity, String message) {
		this.activity = mainActivity;
		this.message = message;
	}

	@Override
	public final void run() {
		// Falls back to generic text when the broadcast had no message, as when the throwable's
		// getMessage was null.
		String msg = "An error occured!";
		if (message != null) {
			msg = "Error: " + message;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.text_exception).setMessage(msg)
				.setNeutralButton(R.string.button_close,
						new DismissClickListener(this)).show();
		activity.onPlaybackStopped();
	}
}
