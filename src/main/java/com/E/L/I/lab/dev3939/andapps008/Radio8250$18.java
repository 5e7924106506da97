package com.E.L.I.lab.dev3939.andapps008;

import android.widget.Toast;

final class Radio8250$18
		implements Runnable {
	@Override
	public void run() {
		// The dialog with id 3 is closed before the message shows.
		this.this$0.removeDialog(3);

		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Radio8250$18(Radio8250 paramRadio8250) {
		this.this$0 = paramRadio8250;
	}

	private final Radio8250 this$0;
}
