/*
 * Closes the error dialog built by ErrorDialogRunnable by cancelling it when its neutral close
 * button is tapped.
 */
package com.jalrivik.radio;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final ErrorDialogRunnable owner;

	DismissClickListener(ErrorDialogRunnable runnable) {
		this.owner = runnable;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
