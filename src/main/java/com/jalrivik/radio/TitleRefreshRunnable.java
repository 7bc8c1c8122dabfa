/*
 * Delayed step of the title-polling loop: it starts the next fetch only while playback is on, so
 * the loop ends once playback stops.
 */
package com.jalrivik.radio;

import android.util.Log;

final class TitleRefreshRunnable implements Runnable {
	final MRadioService service;

	TitleRefreshRunnable(MRadioService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		Log.i("MRadioService", "------------->1");
		if (MRadioService.isPlaying) {
			service.loadTitle();
		}
	}
}
