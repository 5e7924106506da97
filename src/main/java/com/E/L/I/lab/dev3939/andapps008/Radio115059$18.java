package com.E.L.I.lab.dev3939.andapps008;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final
class Radio115059$18
implements Runnable {
    final Radio115059 radio;

    Radio115059$18(final Radio115059 radio) {
        this.radio = radio;
    }

    @Override
    public
    void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
