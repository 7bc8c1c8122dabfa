package com.jalrivik.radio;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class TitleFetchTask extends AsyncTask<Object, Object, Object> {
	final MRadioService service;

	public TitleFetchTask(MRadioService service) {
		this.service = service;
	}

	/**
	 * Reads the stream's current title from its ICY metadata: after icy-metaint audio bytes comes
	 * a length byte (times 16) and a block holding StreamTitle='...';. The title is null when the
	 * block has none or the fetch fails.
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		service.fetchedTitle = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					MRadio.getStreamUrl()).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				int metaInt = Integer.parseInt(connection
						.getHeaderField("icy-metaint"));
				DataInputStream in = new DataInputStream(
						connection.getInputStream());
				in.readFully(new byte[metaInt]);
				byte[] block = new byte[in.readUnsignedByte() * 16];
				in.readFully(block);
				String metadata = new String(block, "UTF-8");
				int start = metadata.indexOf("StreamTitle='");
				if (start >= 0) {
					start += "StreamTitle='".length();
					service.fetchedTitle = metadata.substring(start,
							metadata.indexOf("';", start));
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception exc) {
			Log.i("MRadioService", "Title fetch failed: " + exc);
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Updates the notification only on a changed, non-null title. The next refresh is always
		// scheduled.
		if (service.fetchedTitle != null
				&& !service.fetchedTitle.equals(service.lastTitle)) {
			service.lastTitle = service.fetchedTitle;
			service.showNotification(service.fetchedTitle);
		}
		service.scheduleTitleRefresh();
	}
}
