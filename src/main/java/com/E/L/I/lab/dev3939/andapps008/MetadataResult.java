/*
 * Parses a station's status page into listener counts, bitrate, an online flag and the now-playing
 * text. A null from parse means the page did not match. The single shared empty() instance stands
 * for "no statistics".
 */
package com.E.L.I.lab.dev3939.andapps008;

/** A station's statistics, as its SHOUTcast 7.html status page gives them. */
public class MetadataResult {
    /**
     * All counts are 0 and the description is "". empty() always hands out this one object, so an
     * identity test is enough to spot it.
     */
    private static final MetadataResult EMPTY = new MetadataResult("");

    /** 1 while the station has a source, 0 when it is offline. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    private final String description;

    MetadataResult(String description) {
        // A null description becomes "", so getDescription never returns null.
        this.description = description == null ? "" : description;
    }

    /** The shared "no statistics" result; callers compare with ==. */
    public static MetadataResult empty() {
        return EMPTY;
    }

    /** What the station is playing now, "" when it says nothing. */
    public String getDescription() {
        return description;
    }

    /**
     * Parses the 7.html body "current,status,peak,max,unique,bitrate,song title" (the title may
     * itself hold commas). Returns null when the page is not of that form.
     */
    static MetadataResult parse(String html) {
        // Tags are stripped first. The split limit of 7 keeps commas inside the title in the last
        // field: "5,1,9,100,4,128,Artist, Song" gives fields[6] = "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Exactly six fields are still accepted; the result then has an empty description.
        if (fields.length < 6) return null;
        try {
            MetadataResult result = new MetadataResult(fields.length == 7 ? fields[6].trim() : "");
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            // One non-numeric count rejects the whole page, not just that field.
            return null;
        }
    }
}
