/*
 * Passes a StreamInfoTask's outcome for one AudioItem back to the Radio115059 screen. A result
 * goes to showTrackInfo with that item, and an error may leave its message in lastBadInfoHtml.
 */
package com.E.L.I.lab.dev3939.andapps008;

/**
 * Shows the item's track info once its stream info arrives.
 */
final
class Radio115059_LoaderCallback
implements StreamInfoTask.Callback {
    final Radio115059 radio;
    final AudioItem item;

    Radio115059_LoaderCallback(final Radio115059 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public
    void onResult(final MetadataResult streamInfo) {
        // The captured item goes with the result, so the info belongs to the item that was
        // requested.
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public
    void onError(final String message, final int code) {
        // Only error codes -3 and -1 keep the string in lastBadInfoHtml; other codes are dropped.
        if (code != -3 && code != -1) {
            return;
        }
        // A newer message replaces any earlier one.
        this.radio.lastBadInfoHtml = message;
    }
}
