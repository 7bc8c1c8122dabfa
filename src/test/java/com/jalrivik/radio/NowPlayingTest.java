/*
 * Tests the now-playing notification that MRadioService posts under id 1, with the title it reads
 * from a StationServer on loopback port 8000. Title fetches run inline, and the main looper's
 * clock is advanced in ten-second steps so the service's repeated fetches run on demand. A first
 * server is closed and a second is started with a new title, which shows that a later fetch
 * reposts the notification. A last case runs with no server listening.
 */
package com.jalrivik.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/** The stream's title, served on loopback by the station's stand-in, in notification 1. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
	/**
	 * Its shadow returns the notification posted under an id, or null once it is cancelled or was
	 * never posted.
	 */
	private final NotificationManager manager = RuntimeEnvironment.getApplication()
			.getSystemService(NotificationManager.class);
	/**
	 * 10000 bytes is more than one META_INT of 8192. After the first metadata block, the server
	 * sends the remaining 1808 bytes, wraps to 0 and sends 6384 more.
	 */
	private final byte[] audio = new byte[10000];

	@Before
	public void setUp() {
		MRadioService.isPlaying = false;
		// Runs each title fetch in line, so the test knows when it has ended.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MRadio.getStreamUrl()),
				new MediaInfo(1000, 0));
	}

	/**
	 * Starts the service with the stream extra the activity would send, then idles so the first
	 * fetch and its notification happen.
	 */
	private ServiceController<MRadioService> startPlaying() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MRadioService.class);
		intent.putExtra(MRadioService.KEY_URL_PLAY, MRadio.getStreamUrl());
		ServiceController<MRadioService> service = Robolectric
				.buildService(MRadioService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private void tenSecondsLater() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	private String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void servedTitleShowsInTheOngoingNotification() throws Exception {
		ServiceController<MRadioService> service;
		Notification first;
		// With 3600 seconds per title, each server keeps serving its single title for the whole
		// test.
		try (StationServer station = new StationServer(audio, 3600, "First Song")) {
			service = startPlaying();
			first = shadowOf(manager).getNotification(1);
			assertEquals("First Song", title(first));
			assertEquals(MRadio.getStationName(),
					first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// Both flags must be set, so the notification cannot be swiped or cleared away.
			int ongoing = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			assertEquals(ongoing, first.flags & ongoing);
			// Tapping the notification must open MRadioMain with the notification action.
			Intent tap = shadowOf(first.contentIntent).getSavedIntent();
			assertEquals(MRadioService.INTENT_NOTIFICATION, tap.getAction());
			assertEquals(MRadioMain.class.getName(), tap.getComponent().getClassName());

			tenSecondsLater();
			// An unchanged title leaves the posted notification untouched, so the same object
			// comes back.
			assertSame(first, shadowOf(manager).getNotification(1));
		}
		try (StationServer station = new StationServer(audio, 3600, "Second Song")) {
			tenSecondsLater();
			assertEquals("Second Song", title(shadowOf(manager).getNotification(1)));

			// Destroying the service must cancel the notification and leave no task scheduled, so
			// no further fetches run.
			service.destroy();
			assertNull(shadowOf(manager).getNotification(1));
			assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		}
	}

	@Test
	public void noNotificationWhileTheStationIsDown() {
		// Nothing listens on port 8000 here, so no title arrives and nothing is posted.
		startPlaying();
		assertNull(shadowOf(manager).getNotification(1));
	}
}
