/*
 * Tests MRadioMain by launching it as a user would and driving its views, menu and back key, with
 * MRadioService started by hand from the intent each tap records. setUp resets the service's
 * static isPlaying flag and collects every MediaPlayer the shadow creates, so tests can reach the
 * service's player. Error and warning checks go through the latest AlertDialog. In every case
 * here, a checked play box stands for stopped and an unchecked one for playing. Network loss is
 * simulated by clearing the active network before the tap.
 */
package com.jalrivik.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syndication.lemix2012.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The screen's controls and menu, each from the launch as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class MRadioMainTest {
	/**
	 * The real application, whose shadow records started and stopped services and sent broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener, in creation order, so index 0 is the first player the service
	 * builds.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private MRadioMain activity;

	@Before
	public void setUp() {
		// isPlaying is static, so a value left by an earlier test would carry into the next
		// launch.
		MRadioService.isPlaying = false;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Registers the stream address with the shadow player, which otherwise has no media to
		// play for it. The preparation delay of 0 lets prepare finish at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MRadio.getStreamUrl()),
				new MediaInfo(1000, 0));
	}

	private MRadioMain launch(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and listeners
		// are live when this returns.
		activity = Robolectric.buildActivity(MRadioMain.class, intent).setup().get();
		return activity;
	}

	private MRadioMain launch() {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void noNetwork() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	private AudioManager audio() {
		return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	/** Taps play and starts the service from the intent that the tap sent. */
	private ServiceController<MRadioService> play() {
		view(R.id.play).performClick();
		// Robolectric only records a started service. The test therefore builds the service from
		// that recorded intent, so the service gets exactly what the tap sent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MRadioService.class.getName(), started.getComponent().getClassName());
		assertEquals(MRadio.getStreamUrl(), started.getStringExtra(MRadioService.KEY_URL_PLAY));
		ServiceController<MRadioService> service = Robolectric.buildService(MRadioService.class,
				started).create().startCommand(0, 1);
		// Runs the main looper, so broadcasts the service sent while starting reach the activity's
		// receivers before any checks.
		idle();
		return service;
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private void assertErrorDialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Playback error", shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// While the dialog is up, the play box already shows the stopped state.
		assertTrue(((CheckBox) view(R.id.play)).isChecked());
		// Closes through the button itself, which checks that the Close button dismisses the
		// dialog.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	private void assertWarningDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.isShowing());
	}

	private void assertOnly(int selectedTab, int selectedTitle) {
		int[] tabs = { R.id.radio, R.id.button1, R.id.button2, R.id.button3 };
		int[] titles = { R.id.radio_title, R.id.button1_title, R.id.button2_title, R.id.button3_title };
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i] == selectedTab, ((CheckBox) view(tabs[i])).isChecked());
			// Only the selected tab's title is white. Each of the other three must be the gray
			// 0xFF777777.
			assertEquals(titles[i] == selectedTitle ? Color.WHITE : 0xFF777777,
					((TextView) view(titles[i])).getCurrentTextColor());
		}
	}

	private void assertPage(String header, String url) {
		assertEquals(View.VISIBLE, view(R.id.web_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.music_layout).getVisibility());
		assertEquals(header, ((TextView) view(R.id.txt_header_ad)).getText().toString());
		assertEquals(url, shadowOf((WebView) view(R.id.show_ad_webview)).getLastLoadedUrl());
	}

	@Test
	public void launchOpensRadioTabStoppedWithDefaultVolume() {
		launch();
		assertOnly(R.id.radio, R.id.radio_title);
		assertEquals(R.drawable.selectbutton,
				shadowOf(view(R.id.radio_layout).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, view(R.id.music_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.web_layout).getVisibility());
		assertEquals(MRadio.getStationName(), ((TextView) view(R.id.title)).getText().toString());
		assertEquals("Vol: 50%", ((TextView) view(R.id.volume_text)).getText().toString());
		// Integer division: with a maximum of 15, half the range is 15*50/100 = 7.
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 50 / 100,
				audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(((CheckBox) view(R.id.play)).isChecked());
	}

	@Test
	public void launchShowsPlayingOnlyWhileTheServicePlays() {
		MRadioService.isPlaying = true;
		// With the service playing, the box is unchecked for both a notification launch and a
		// plain launch. After the flag is reset, a notification launch shows stopped again.
		launch(new Intent(MRadioService.INTENT_NOTIFICATION));
		assertFalse(((CheckBox) view(R.id.play)).isChecked());
		launch();
		assertFalse(((CheckBox) view(R.id.play)).isChecked());
		MRadioService.isPlaying = false;
		launch(new Intent(MRadioService.INTENT_NOTIFICATION));
		assertTrue(((CheckBox) view(R.id.play)).isChecked());
	}

	@Test
	public void playStartsTheStreamAndShowsPlaying() {
		launch();
		play();
		assertTrue(broadcasts().contains(MRadioService.INTENT_PLAY));
		assertTrue(players.get(0).isPlaying());
		assertTrue(MRadioService.isPlaying);
		assertFalse(((CheckBox) view(R.id.play)).isChecked());

		// MediaPlayer has no getter for its buffering listener, so the test reads it from the
		// field and calls it as the player would.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(players.get(0),
				"mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(players.get(0), 40);
		idle();
		// The broadcast just sent is the last one recorded. It must carry the buffering percentage
		// under audioBufferSizeMs, and the box stays on playing.
		Intent update = shadowOf(app).getBroadcastIntents().get(broadcasts().size() - 1);
		assertEquals(MRadioService.INTENT_BUFFERING, update.getAction());
		assertEquals(40, update.getIntExtra("audioBufferSizeMs", 0));
		assertFalse(((CheckBox) view(R.id.play)).isChecked());
	}

	@Test
	public void playWithoutNetworkWarnsAndStartsNothing() {
		launch();
		noNetwork();
		view(R.id.play).performClick();
		assertWarningDialog();
		assertTrue(((CheckBox) view(R.id.play)).isChecked());
		// Null means the tap recorded no service start at all.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void tappingPlayWhilePlayingStopsTheService() {
		launch();
		ServiceController<MRadioService> service = play();
		view(R.id.play).performClick();
		assertEquals(MRadioService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric does not destroy a service on stopService, so the test destroys it. After
		// that, the player must be released (state END) and the flag cleared.
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertFalse(MRadioService.isPlaying);
		assertTrue(((CheckBox) view(R.id.play)).isChecked());
	}

	@Test
	public void playerErrorStopsTheServiceAndShowsItsMessage() {
		launch();
		ServiceController<MRadioService> service = play();
		// The what and extra values pass straight into the dialog text shown below.
		shadowOf(players.get(0)).invokeErrorListener(1, -1004);
		idle();
		assertTrue(broadcasts().containsAll(
				List.of(MRadioService.INTENT_STOP, MRadioService.INTENT_EXCEPTION)));
		// The service stops itself on the error, without waiting for the activity to stop it.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(MRadioService.isPlaying);
		assertErrorDialog("Error: what: 1 extra: -1004");
	}

	@Test
	public void errorWithoutMessageShowsTheGenericText() {
		launch();
		// Sent by the test with no extra, so the activity must fall back to its generic text.
		app.sendBroadcast(new Intent(MRadioService.INTENT_EXCEPTION));
		idle();
		assertErrorDialog("An error occured!");
	}

	@Test
	public void failingDataSourceStopsTheServiceAndShowsTheError() {
		// setDataSource on this address now throws, and the dialog shows that exception's
		// toString().
		ShadowMediaPlayer.addException(DataSource.toDataSource(MRadio.getStreamUrl()),
				new IOException("unreachable"));
		launch();
		ServiceController<MRadioService> service = play();
		assertTrue(broadcasts().contains(MRadioService.INTENT_EXCEPTION));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertErrorDialog("Error: java.io.IOException: unreachable");
	}

	@Test
	public void volumeIsAppliedSavedAndRestored() {
		launch();
		((SeekBar) view(R.id.volume)).setProgress(30);
		assertEquals("Vol: 30%", ((TextView) view(R.id.volume_text)).getText().toString());
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 30 / 100,
				audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		// The level is saved as a string, "30", in the stream_prefs file, under the key name as it
		// stands.
		assertEquals("30", app.getSharedPreferences("stream_prefs", Context.MODE_PRIVATE)
				.getString("key_volumne", null));

		// A fresh activity instance must read the saved level back into both the label and the
		// bar.
		launch();
		assertEquals("Vol: 30%", ((TextView) view(R.id.volume_text)).getText().toString());
		assertEquals(30, ((SeekBar) view(R.id.volume)).getProgress());
	}

	@Test
	public void webTabsLoadTheirPagesInTheWebView() {
		launch();
		WebView webView = view(R.id.show_ad_webview);
		// From now on, each loadUrl posts the page-start and page-finish callbacks to the main
		// looper. So the progress bar shows right after a click and hides only after idle() runs
		// them.
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		int[][] tabs = { { R.id.button1, R.id.button1_title }, { R.id.button2, R.id.button2_title },
				{ R.id.button3, R.id.button3_title } };
		String[] urls = { MRadio.getButton1Url(), MRadio.getButton2Url(), MRadio.getButton3Url() };
		String[] names = { "News", "Schedule", "Contact" };
		for (int i = 0; i < tabs.length; i++) {
			view(tabs[i][0]).performClick();
			assertOnly(tabs[i][0], tabs[i][1]);
			assertPage(names[i], urls[i]);
			assertEquals(View.VISIBLE, view(R.id.progressBar1).getVisibility());
			idle();
			assertEquals(View.INVISIBLE, view(R.id.progressBar1).getVisibility());
		}
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		// The client handles links itself by returning true and loading them in the same WebView
		// rather than handing them off.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://localhost:8000/link"));
		assertEquals("http://localhost:8000/link", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void webTabWithoutNetworkWarnsAndLoadsNothing() {
		launch();
		noNetwork();
		view(R.id.button1).performClick();
		assertWarningDialog();
		assertNull(shadowOf((WebView) view(R.id.show_ad_webview)).getLastLoadedUrl());
		// No load was started, so the progress bar never appeared.
		assertEquals(View.INVISIBLE, view(R.id.progressBar1).getVisibility());
	}

	@Test
	public void radioTabReturnsToTheMusicLayout() {
		launch();
		// Leaves the radio tab first, so the return to it is what gets checked.
		view(R.id.button2).performClick();
		view(R.id.radio).performClick();
		assertOnly(R.id.radio, R.id.radio_title);
		assertEquals(View.VISIBLE, view(R.id.music_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.web_layout).getVisibility());
	}

	@Test
	public void aboutMenuShowsTheAboutPageUnderTheRadioTab() {
		launch();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
		// About opens in the web layout but keeps the radio tab selected.
		assertOnly(R.id.radio, R.id.radio_title);
		assertPage("About", MRadio.getAboutUrl());
	}

	@Test
	public void closeMenuStopsPlaybackAndFinishes() {
		launch();
		play();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.close));
		assertEquals(MRadioService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The close item also stops the service and leaves the box on stopped before finishing.
		assertTrue(((CheckBox) view(R.id.play)).isChecked());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWalksWebHistoryThenFinishes() {
		launch();
		view(R.id.button1).performClick();
		WebView webView = view(R.id.show_ad_webview);
		// Two history entries put the view on the second. The first back steps to the first entry
		// through goBack. The second finds nothing to go back to, so back finishes the activity,
		// and the goBack count stays at 1.
		shadowOf(webView).pushEntryToHistory(MRadio.getButton1Url());
		shadowOf(webView).pushEntryToHistory("http://localhost:8000/link");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(back);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(back);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}
}
