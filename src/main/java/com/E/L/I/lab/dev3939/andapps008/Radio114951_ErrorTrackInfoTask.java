/*
 * Shows the track info dialog using only the item's own title and description, for when no
 * metadata could be read. It replaces dialog 3 with dialog 2 and logs the fallback to analytics.
 * It works on the screen's dialogs and fields, so it has to run on the UI thread.
 */
package com.E.L.I.lab.dev3939.andapps008;

/**
 * Fallback for when metadata can't be read: only title and description come from the item, and the
 * other fields are empty.
 */
final
class Radio114951_ErrorTrackInfoTask
implements Runnable {
    final Radio114951 radio;
    final AudioItem item;

    Radio114951_ErrorTrackInfoTask(final Radio114951 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public
    void run() {
        this.radio.removeDialog(3);
        // Reset comes before the assignments so that they survive it.
        this.radio.clearTrackInfo();
        // Unlike the metadata path, the panel here is refreshed before the fields are assigned.
        this.radio.updateTrackInfoPanel();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are refreshed only after all six fields are set, so none of them shows a value
        // left over from an earlier item.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The event label marks this as the fallback, apart from the "MediaMetadata" label of the
        // normal path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
