/*
 * Background service that owns one RadioPlayer, broadcasts play, stop, buffering and error events
 * for the activity, and keeps an ongoing notification with the current track title. Each start
 * replaces the previous player and, unless playback was already aborted, begins a title-polling
 * loop. In that loop loadTitle runs a TitleFetchTask, whose completion schedules a
 * TitleRefreshRunnable ten seconds later, which calls loadTitle again while isPlaying is still
 * true. stopPlayback ends playback by clearing the flag, cancelling the notification and stopping
 * the service.
 */
package com.jalrivik.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.syndication.lemix2012.R;

public class MRadioService extends Service {
	/**
	 * Static so the activity can read the playback state without binding. The service and both
	 * playback runnables write it.
	 */
	public static boolean isPlaying = false;

	private NotificationManager notificationManager;

	private RadioPlayer player;
	private Context appContext;

	/**
	 * Title last shown in the notification; a fetched title is posted only when it differs from
	 * this one.
	 */
	public String lastTitle = "";
	/**
	 * Written by TitleFetchTask on its background thread and read in its completion callback; null
	 * means no title was found.
	 */
	public String fetchedTitle = "";
	private TitleFetchTask titleTask;
	private Runnable refreshRunnable;

	private Handler handler = new Handler();

	/**
	 * Every broadcast sent this way carries KEY_MESSAGE; play and stop send an empty string.
	 */
	private void sendBroadcastMessage(String action, String message) {
		Intent i = new Intent(action);
		i.putExtra(KEY_MESSAGE, message);
		sendBroadcast(i);
	}

	public static final String KEY_MESSAGE = "KEY_MESSAGE";
	public static final String KEY_URL_PLAY = "KEY_URL_PLAY";

	public final void notifyPlay() {
		sendBroadcastMessage(INTENT_PLAY, "");
	}

	public final void notifyStop() {
		sendBroadcastMessage(INTENT_STOP, "");
	}

	public final void notifyBuffering(int audioBufferSizeMs,
			int audioBufferCapacityMs) {
		Intent i = new Intent(MRadioService.INTENT_BUFFERING);
		i.putExtra("audioBufferSizeMs", audioBufferSizeMs);
		i.putExtra("audioBufferCapacityMs", audioBufferCapacityMs);
		sendBroadcast(i);
	}

	/**
	 * Broadcasts the failure text, then tears playback down; the text is null when the throwable
	 * has no message.
	 */
	public final void reportError(Throwable exc) {
		sendBroadcastMessage(INTENT_EXCEPTION, exc.getMessage());
		stopPlayback();
	}

	/**
	 * Binding is not supported, so clients control the service only through start and stop
	 * intents.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		this.appContext = this.getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Stops playback first, then cancels any pending title fetch and delayed refresh so that no
	 * further poll runs.
	 */
	public void onDestroy() {
		stopPlayback();
		if (titleTask != null) {
			titleTask.cancel(true);
			titleTask = null;
		}
		if (refreshRunnable != null) {
			handler.removeCallbacks(refreshRunnable);
			refreshRunnable = null;
		}
		super.onDestroy();
	}

	/**
	 * Every start, including a repeated one, releases the old player and opens the stream again.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (player != null) {
			player.stop();
			player = null;
		}

		player = new RadioPlayer(this);
		player.play(MRadio.getStreamUrl());
		if (player != null) { // null when reportError has already stopped playback
			isPlaying = true;
			loadTitle();
		}
	}

	/**
	 * onDestroy calls this again, and by then player is already null.
	 */
	private void stopPlayback() {
		// Errors from stopping the player are ignored, so the flag, notification and service stop
		// below still happen.
		try {
			if (player != null) {
				player.stop();
				player = null;
			}
		} catch (Exception exc) {
		}
		isPlaying = false;
		// Removes the ongoing notification that showNotification posted under the same id.
		notificationManager.cancel(NOTIFICATION_ID);
		stopSelf();
	}

	private static final int NOTIFICATION_ID = 1;

	public static final String INTENT_NOTIFICATION = "com.jalrivik.radio.intent.notification";
	public static final String INTENT_EXCEPTION = "com.jalrivik.radio.intent.exception";
	public static final String INTENT_PLAY = "com.jalrivik.radio.intent.play";
	public static final String INTENT_STOP = "com.jalrivik.radio.intent.stop";
	public static final String INTENT_BUFFERING = "com.jalrivik.radio.intent.buffering";

	/**
	 * Posts or replaces the single ongoing notification, with the track title as its title and the
	 * station name as its text. Tapping it opens MRadioMain with the INTENT_NOTIFICATION action,
	 * which onCreate checks to show the playing state.
	 */
	public final void showNotification(String title) {
		String stationName = MRadio.getStationName();
		Notification notification = new Notification(R.drawable.icon_nitification, stationName,
				System.currentTimeMillis());
		// Ongoing and no-clear keep the notification from being swiped away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;

		Intent notifyIntent = new Intent(this, MRadioMain.class);
		notifyIntent.setAction(MRadioService.INTENT_NOTIFICATION);
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(appContext, title, stationName, contentIntent);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Starts one asynchronous title fetch and keeps its reference so onDestroy can cancel it.
	 */
	public final void loadTitle() {
		Log.i("MRadioService", "onLoadTitleSong");
		titleTask = new TitleFetchTask(this);
		titleTask.execute();
	}

	/**
	 * Queues the next poll 10000 ms (10 s) ahead. Only the latest runnable is kept, and onDestroy
	 * removes it.
	 */
	public final void scheduleTitleRefresh() {
		refreshRunnable = new TitleRefreshRunnable(this);
		handler.postDelayed(refreshRunnable, 10000);
	}

}
