/*
 * A plain holder with public fields; callers read the strings directly.
 */
package com.E.L.I.lab.dev3939.andapps008;

/** The tags of one file; a missing tag is null. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
