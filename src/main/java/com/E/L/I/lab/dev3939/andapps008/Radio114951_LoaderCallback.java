/*
 * Passes a StreamInfoTask's outcome for one AudioItem back to the Radio114951 screen. A result
 * goes straight to showTrackInfo together with that item, and an error may leave its message in
 * the screen's lastBadPage.
 */
package com.E.L.I.lab.dev3939.andapps008;

/**
 * Shows the item's track info once its stream info arrives.
 */
final
class Radio114951_LoaderCallback
implements StreamInfoTask.Callback {
    final Radio114951 radio;
    final AudioItem item;

    Radio114951_LoaderCallback(final Radio114951 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public
    void onResult(final MetadataResult streamInfo) {
        // Sends the captured item along with the result, so the info is shown for the item the
        // request was made for.
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public
    void onError(final String message, final int code) {
        // Only error codes -3 and -1 keep the string in lastBadPage; other codes are dropped.
        if (code != -3 && code != -1) {
            return;
        }
        // The newest message overwrites any earlier one.
        this.radio.lastBadPage = message;
    }
}
