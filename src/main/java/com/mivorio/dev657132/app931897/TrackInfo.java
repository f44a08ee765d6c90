/*
 * Holds a track's artist, album and year tags in three immutable public fields set once by the
 * constructor.
 */
package com.mivorio.dev657132.app931897;

/**
 * The tags of an asset or remote track; none is null.
 */
public final class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
