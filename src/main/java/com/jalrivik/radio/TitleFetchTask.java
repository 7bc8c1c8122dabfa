package com.jalrivik.radio;

import android.os.AsyncTask;

final class TitleFetchTask extends AsyncTask<Object, Object, Object> {
	final MRadioService service;

	public TitleFetchTask(MRadioService service) {
		this.service = service;
	}

	@Override
	protected final Object doInBackground(Object... arg0) {
		return null;
	}

	@Override
	protected final void onPostExecute(Object arg) {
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
