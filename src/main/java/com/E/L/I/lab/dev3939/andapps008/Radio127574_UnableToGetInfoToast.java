/*
 * Holds only the Radio127574, which serves as the toast's Context; because run builds a Toast, it
 * needs a thread with a Looper.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Radio127574_UnableToGetInfoToast implements Runnable {
	Radio127574_UnableToGetInfoToast(Radio127574 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(Radio127574.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Radio127574 owner;
}
