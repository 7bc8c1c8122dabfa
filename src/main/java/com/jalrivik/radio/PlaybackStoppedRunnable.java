/*
 * Runs on the activity's handler after a stop broadcast or error dialog: checks the play box,
 * meaning stopped, and clears the shared flag.
 */
package com.jalrivik.radio;

final class PlaybackStoppedRunnable implements Runnable {
	final MRadioMain activity;

	PlaybackStoppedRunnable(MRadioMain mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final void run() {
		activity.playCheckBox.setChecked(true);
		MRadioService.isPlaying = false;
	}
}
