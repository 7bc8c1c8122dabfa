/*
 * Main screen of the radio app: a play toggle, a volume bar, and a tab strip that switches between
 * the music panel and an in-app web view. Playback runs in MRadioService, which the activity
 * starts and stops by intent. The service reports back through broadcasts caught by
 * ActionReceiver, whose callbacks post runnables on this activity's handler to update the play
 * checkbox. The play checkbox is inverted: checked means stopped and unchecked means playing.
 * Volume is kept as a percentage in RadioSettings and mapped onto the music stream's range.
 */
package com.jalrivik.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syndication.lemix2012.R;

public class MRadioMain extends Activity implements View.OnClickListener {
	/**
	 * Package-visible because PlaybackStartedRunnable and PlaybackStoppedRunnable set it; checked
	 * shows the stopped state.
	 */
	CheckBox playCheckBox;
	private CheckBox radioCheckBox, button1CheckBox, button2CheckBox,
			button3CheckBox;
	private TextView radioTitle, button1Title, button2Title, button3Title;
	private SeekBar volumeBar;
	private TextView titleText;
	TextView volumeText;
	private WebView adWebView;
	private TextView headerAdText;
	ProgressBar progressBar;
	private LinearLayout button3Layout, radioLayout, button1Layout,
			button2Layout, musicLayout, webLayout;

	/**
	 * Registered in onCreate and set to null after unregistering in onDestroy, where the null
	 * check keeps it from being unregistered twice.
	 */
	private ActionReceiver receiver;
	private String currentUrl = "";
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread, where views may be changed.
	 */
	private Handler handler = new Handler();
	/**
	 * True while the music panel is shown; onKeyDown uses it to choose between going back in the
	 * web view and closing the activity.
	 */
	private boolean showingMusic = true;

	/**
	 * Tab title colours: white for the selected tab, opaque grey for the others.
	 */
	private int selectedColor = Color.WHITE;
	private int defaultColor = 0xFF777777;

	/**
	 * Swaps the music panel for the web panel and loads url there. With no network it shows dialog
	 * 1, the lost-connection warning, and leaves showingMusic as it was. If it was true, Back then
	 * still closes the activity even though the web panel is visible.
	 */
	private void showPage(String title, String url) {
		musicLayout.setVisibility(View.INVISIBLE);
		webLayout.setVisibility(View.VISIBLE);
		this.currentUrl = url;
		headerAdText.setText(title);

		if (!RadioSettings.isNetworkAvailable(this)) {
			progressBar.setVisibility(View.INVISIBLE);
			showDialog(1);
		} else {
			// The web view is set up again on every page load. A new PageLoadClient keeps link
			// clicks inside this view and hides the progress bar once the page finishes.
			adWebView.getSettings().setLoadsImagesAutomatically(true);
			adWebView.getSettings().setDefaultTextEncodingName("UTF-8");
			adWebView.getSettings().setJavaScriptEnabled(true);
			adWebView.setVerticalScrollBarEnabled(false);
			adWebView.setHorizontalScrollBarEnabled(false);
			adWebView.getSettings().setDomStorageEnabled(true);
			adWebView.setWebViewClient(new PageLoadClient(this));

			progressBar.setVisibility(View.VISIBLE);
			Log.i("AndroPlayMain", "Loading " + this.currentUrl);
			adWebView.loadUrl(this.currentUrl);
			showingMusic = false;
		}
	}

	/**
	 * Clears every tab's highlight (text colour, checkbox, background) so the caller can then mark
	 * exactly one as selected.
	 */
	private void resetTabs() {
		radioTitle.setTextColor(defaultColor);
		button1Title.setTextColor(defaultColor);
		button2Title.setTextColor(defaultColor);
		button3Title.setTextColor(defaultColor);

		radioCheckBox.setChecked(false);
		button1CheckBox.setChecked(false);
		button2CheckBox.setChecked(false);
		button3CheckBox.setChecked(false);

		radioLayout.setBackgroundResource(0);
		button1Layout.setBackgroundResource(0);
		button2Layout.setBackgroundResource(0);
		button3Layout.setBackgroundResource(0);
	}

	/**
	 * Highlights the radio tab and brings back the music panel. onCreate also calls this at its
	 * end, so the radio tab is selected on first show.
	 */
	private void selectRadioTab() {
		resetTabs();
		radioCheckBox.setChecked(true);
		radioTitle.setTextColor(selectedColor);
		radioLayout.setBackgroundResource(R.drawable.selectbutton);

		musicLayout.setVisibility(View.VISIBLE);
		webLayout.setVisibility(View.INVISIBLE);
		showingMusic = true;
	}

	/**
	 * Handles the play toggle and the four tab checkboxes. Any exception is logged rather than
	 * thrown back to the framework.
	 */
	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.play: {
				// The checkbox has already toggled itself by the time onClick runs. Each branch
				// therefore sets it explicitly from the service's static flag.
				boolean isPlaying = MRadioService.isPlaying;
				// Without network, show the warning and force the stopped (checked) state.
				if (!RadioSettings.isNetworkAvailable(this)) {
					showDialog(1);
					playCheckBox.setChecked(true);
				} else {
					// Playing: show stopped and stop the service. Not playing: show playing and
					// start the service; a later stop or error broadcast moves the box back if the
					// start fails.
					if (isPlaying) {
						playCheckBox.setChecked(true);
						stopService(new Intent(this, MRadioService.class));
					} else {
						playCheckBox.setChecked(false);
						final Intent radio = new Intent(this,
								MRadioService.class);
						radio.putExtra(MRadioService.KEY_URL_PLAY, MRadio.getStreamUrl());
						startService(radio);
					}
				}
				break;
			}
			case R.id.radio:
				selectRadioTab();
				break;
			// Each web tab highlights itself and then opens its page, with the header title taken
			// from the tab's string resource.
			case R.id.button1:
				resetTabs();
				button1CheckBox.setChecked(true);
				button1Title.setTextColor(selectedColor);
				button1Layout.setBackgroundResource(R.drawable.selectbutton);
				showPage(getResources().getString(R.string.button1),
						MRadio.getButton1Url());
				break;

			case R.id.button2:
				resetTabs();
				button2CheckBox.setChecked(true);
				button2Title.setTextColor(selectedColor);
				button2Layout.setBackgroundResource(R.drawable.selectbutton);
				showPage(getResources().getString(R.string.button2),
						MRadio.getButton2Url());
				break;
			case R.id.button3:
				resetTabs();
				button3CheckBox.setChecked(true);
				button3Title.setTextColor(selectedColor);
				button3Layout.setBackgroundResource(R.drawable.selectbutton);
				showPage(getResources().getString(R.string.button3),
						MRadio.getButton3Url());
				break;
			}
		} catch (Exception exc) {
			Log.e("AndroPlayMain", "exc", exc);
			exc.printStackTrace();
		}
	}

	/**
	 * Registers the broadcast receiver, looks up the views and attaches listeners. It then
	 * restores state: the play box from the service's static flag, the volume from saved settings,
	 * and the radio tab.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		receiver = new ActionReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(MRadioService.INTENT_EXCEPTION);
		filter.addAction(MRadioService.INTENT_PLAY);
		filter.addAction(MRadioService.INTENT_STOP);
		filter.addAction(MRadioService.INTENT_BUFFERING);
		registerReceiver(receiver, filter);

		playCheckBox = (CheckBox) findViewById(R.id.play);

		radioCheckBox = (CheckBox) findViewById(R.id.radio);
		button1CheckBox = (CheckBox) findViewById(R.id.button1);
		button2CheckBox = (CheckBox) findViewById(R.id.button2);
		button3CheckBox = (CheckBox) findViewById(R.id.button3);

		radioTitle = (TextView) findViewById(R.id.radio_title);
		button1Title = (TextView) findViewById(R.id.button1_title);
		button2Title = (TextView) findViewById(R.id.button2_title);
		button3Title = (TextView) findViewById(R.id.button3_title);

		radioLayout = (LinearLayout) findViewById(R.id.radio_layout);
		button1Layout = (LinearLayout) findViewById(R.id.button1_layout);
		button2Layout = (LinearLayout) findViewById(R.id.button2_layout);
		button3Layout = (LinearLayout) findViewById(R.id.button3_layout);

		volumeBar = (SeekBar) findViewById(R.id.volume);
		titleText = (TextView) findViewById(R.id.title);
		volumeText = (TextView) findViewById(R.id.volume_text);

		adWebView = (WebView) findViewById(R.id.show_ad_webview);
		headerAdText = (TextView) findViewById(R.id.txt_header_ad);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		musicLayout = (LinearLayout) findViewById(R.id.music_layout);
		webLayout = (LinearLayout) findViewById(R.id.web_layout);

		// Set all event handers
		playCheckBox.setOnClickListener(this);

		radioCheckBox.setOnClickListener(this);
		button3CheckBox.setOnClickListener(this);
		button2CheckBox.setOnClickListener(this);
		button1CheckBox.setOnClickListener(this);

		// Inverted mapping: a service that is playing gives an unchecked box.
		playCheckBox.setChecked(!MRadioService.isPlaying);
		// When opened from the ongoing notification while playing, the box is forced to the
		// playing state.
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if (action.equals(MRadioService.INTENT_NOTIFICATION)
					&& MRadioService.isPlaying) {
				playCheckBox.setChecked(false);
			}
		}

		// The listener is attached before setProgress, so a saved level that differs from the
		// bar's current progress also passes through onProgressChanged. The explicit setVolume
		// call below covers a saved level equal to the current progress, when no change callback
		// fires.
		volumeBar.setOnSeekBarChangeListener(new VolumeChangeListener(this));
		int volumeLevel = RadioSettings.getVolume(this);
		volumeText.setText("Vol: " + String.valueOf(volumeLevel) + "%");
		volumeBar.setProgress(volumeLevel);
		setVolume(volumeLevel);

		titleText.setText(MRadio.getStationName());
		selectRadioTab();
	}

	/**
	 * Builds dialog id 1, the non-cancelable lost-connection warning used by showPage and the play
	 * button. The framework keeps it after the first showDialog(1); other ids fall back to the
	 * default.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.lose_connection).setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.my_option_menu_en, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Destroys the web view and unregisters the receiver before the superclass call. The service
	 * is not stopped here, so playback outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		if (adWebView != null) {
			adWebView.destroyDrawingCache();
			adWebView.destroy();
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches return true, so the Back key is always consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Back walks the web page
												// history, else closes
			if (!showingMusic && adWebView.canGoBack()) {
				adWebView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// About reuses the radio tab's highlight but opens the about page in the web panel. Close
		// marks the box stopped, stops the service and finishes the activity.
		switch (item.getItemId()) {
		case R.id.about:
			resetTabs();
			radioCheckBox.setChecked(true);
			radioTitle.setTextColor(selectedColor);
			radioLayout.setBackgroundResource(R.drawable.selectbutton);
			showPage(this.getResources().getString(R.string.about),
					MRadio.getAboutUrl());
			break;
		case R.id.close: {
			playCheckBox.setChecked(true);
			stopService(new Intent(this, MRadioService.class));
			finish();
		}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Posts the checkbox update to the handler instead of changing it inline, so it runs from the
	 * UI thread's message queue.
	 */
	public final void onPlaybackStarted() {
		handler.post(new PlaybackStartedRunnable(this));
	}

	public final void onPlaybackStopped() {
		handler.post(new PlaybackStoppedRunnable(this));
	}

	/**
	 * Maps a percentage onto the music stream's own index range and saves the percentage. With a
	 * stream maximum of 15 and volume 50, percent is 0.5 and the index is (int) 7.5 = 7. Any
	 * volume below 100/max truncates to 0. FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change silent.
	 */
	public final void setVolume(int volume) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		double percent = volume / 100.0;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) (max * percent), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		RadioSettings.saveVolume(this, volume);
	}

	/**
	 * Posts the dialog so it is built on the UI thread; running it also resets the play box to
	 * stopped.
	 */
	public final void showError(String message) {
		handler.post(new ErrorDialogRunnable(this, message));
	}
}
