/*
 * Describes one playlist entry by its address, its text fields and its Type, and carries it
 * between components as a Parcelable. Two entries count as the same track when their uri and title
 * match in isSameTrack; object equality is not used. Only ASSET items are non-cacheable and have
 * no link, and URL and STREAM differ only in isLive.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track or stream of a playlist. */
public class AudioItem implements Parcelable {
    /** Where the audio comes from; the track-type arrays hold these names (any case). */
    public enum Type {
        ASSET, URL, STREAM;

        public boolean isLive() {
            // Only STREAM is live, which makes AudioService report no duration and refuse seeking.
            return this == STREAM;
        }
    }

    /**
     * One shared instance whose fields are public and mutable, so a change to it is seen by every
     * caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /**
     * The constructor leaves artist, album and year null; they are set only afterwards.
     */
    public String uri, title, artist, album, year, description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls are the same track; a null and a non-null never are, in either order, because
        // the instance method rejects a null other.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items whose uri and title are both null
        // match.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** Bundled in the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote audio, which the cache may keep a copy of. */
    public boolean isCacheable() {
        return !isAsset();
    }

    /** Shared with its address. */
    public boolean hasLink() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // type must not be null when an item is written, since name() is called on it.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first two reads are uri then title;
            // description and type are filled in below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // valueOf needs the exact constant name, which writeToParcel always writes.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
