/*
 * Runs on the activity's handler after a play broadcast: unchecks the play box, meaning playing,
 * and sets the shared flag.
 */
package com.jalrivik.radio;

final class PlaybackStartedRunnable implements Runnable {
	final MRadioMain activity;

	PlaybackStartedRunnable(MRadioMain mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final void run() {
		activity.playCheckBox.setChecked(false);
		MRadioService.isPlaying = true;
	}
}
