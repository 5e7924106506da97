/*
 * Holds only the Radio8250, which serves as the toast's Context; because run builds a Toast, it
 * needs a thread with a Looper.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.widget.Toast;

final class Radio8250_UnableToGetInfoToast
		implements Runnable {
	@Override
	public void run() {
		// The dialog with id 3 is closed before the message shows.
		this.radio.removeDialog(3);

		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio8250_UnableToGetInfoToast(Radio8250 radio) {
		this.radio = radio;
	}

	private final Radio8250 radio;
}
