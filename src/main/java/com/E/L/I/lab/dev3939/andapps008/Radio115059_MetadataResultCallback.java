/*
 * Fills the Radio115059 screen's track info from a MediaMetadata lookup for one item. It replaces
 * dialog 3 with dialog 2 and logs that the file's own tags were the source.
 */
package com.E.L.I.lab.dev3939.andapps008;

final
class Radio115059_MetadataResultCallback
implements MetadataCallback {
    final Radio115059 radio;
    final AudioItem item;

    Radio115059_MetadataResultCallback(final Radio115059 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Sets every track info field before the views update. Null metadata gives empty artist, album
     * and year rather than leftovers from an earlier item.
     */
    @Override
    public
    void onMetadata(final TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        // Reset must come first, or it would wipe the fields set below.
        this.radio.clearTrackInfo();
        this.radio.titleText = this.item.title;
        if (trackMetadata != null) {
            // Tags may be null one by one; they are copied unchanged.
            this.radio.artistText = trackMetadata.artist;
            this.radio.albumText = trackMetadata.album;
            this.radio.yearText = trackMetadata.year;
        }
        else {
            this.radio.artistText = "";
            this.radio.albumText = "";
            this.radio.yearText = "";
        }
        // Cleared because file tags hold no station statistics.
        this.radio.shoutcastText = "";
        this.radio.descriptionText = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // The panel refreshes after the fields and the flag are set, in contrast to the error
        // task.
        this.radio.updateTrackInfoPanel();
        this.radio.showDialog(2);
        // The label records that the info came from the file's tags.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
