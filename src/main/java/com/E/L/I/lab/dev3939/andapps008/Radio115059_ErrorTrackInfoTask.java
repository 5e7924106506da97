/*
 * Fills the Radio115059 screen's track info with just the item's title and description, for when
 * no metadata could be read. It replaces dialog 3 with dialog 2 and logs the fallback. It changes
 * dialogs and screen fields, so it belongs on the UI thread.
 */
package com.E.L.I.lab.dev3939.andapps008;

/**
 * Fallback for when metadata can't be read: only title and description come from the item, and the
 * other fields are empty.
 */
final
class Radio115059_ErrorTrackInfoTask
implements Runnable {
    final Radio115059 radio;
    final AudioItem item;

    Radio115059_ErrorTrackInfoTask(final Radio115059 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public
    void run() {
        this.radio.removeDialog(3);
        // Reset comes before the assignments so that they survive it.
        this.radio.clearTrackInfo();
        // Here the panel refresh comes before the fields are assigned, the opposite of the
        // metadata callback.
        this.radio.updateTrackInfoPanel();
        this.radio.titleText = this.item.title;
        this.radio.artistText = "";
        this.radio.albumText = "";
        this.radio.yearText = "";
        this.radio.shoutcastText = "";
        this.radio.descriptionText = this.item.description;
        // The views update once all six fields are set, so none keeps text from a previous item.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The label separates this fallback from the "MediaMetadata" path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
