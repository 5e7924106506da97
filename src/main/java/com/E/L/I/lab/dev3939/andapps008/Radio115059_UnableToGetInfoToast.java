/*
 * Holds only the Radio115059 it reports to, which also serves as the toast's Context; because run
 * builds a Toast, it needs a thread with a Looper.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final
class Radio115059_UnableToGetInfoToast
implements Runnable {
    final Radio115059 radio;

    Radio115059_UnableToGetInfoToast(final Radio115059 radio) {
        this.radio = radio;
    }

    @Override
    public
    void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
