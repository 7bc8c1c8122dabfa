/*
 * Applies each seek bar change immediately: the activity sets and saves the stream volume, and the
 * label shows the new percentage.
 */
package com.jalrivik.radio;

import android.widget.SeekBar;

final class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {
	final MRadioMain activity;

	VolumeChangeListener(MRadioMain mainActivity) {
		this.activity = mainActivity;
	}

	/**
	 * Also runs for changes made in code, such as the saved level applied in onCreate, so volume
	 * is applied and saved for those too.
	 */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		activity.setVolume(progress);
		activity.volumeText.setText("Vol: " + String.valueOf(progress) + "%");
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
