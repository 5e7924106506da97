/*
 * Fills the Radio114951 screen's track info from a MediaMetadata lookup for one item. It replaces
 * dialog 3 with dialog 2 and logs that the info came from the file's own tags.
 */
package com.E.L.I.lab.dev3939.andapps008;

final
class Radio114951_MetadataResultCallback
implements MetadataCallback {
    final Radio114951 radio;
    final AudioItem item;

    Radio114951_MetadataResultCallback(final Radio114951 radio, final AudioItem audioItem) {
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
        this.radio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            // Individual tags may still be null; they are copied as they are.
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared because file tags carry no station statistics.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // The panel is refreshed after the fields and the flag are set, which is the reverse of
        // the order in the error task.
        this.radio.updateTrackInfoPanel();
        this.radio.showDialog(2);
        // The label records that the tags came from the file itself.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
