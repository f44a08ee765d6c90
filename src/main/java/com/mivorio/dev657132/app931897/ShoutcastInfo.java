/*
 * Immutable result of one parsed status line: six integer counters and the song title, all set
 * once in the constructor. empty() hands out one shared instance for the case where no status is
 * known.
 */
package com.mivorio.dev657132.app931897;

/**
 * The status line of a Shoutcast stream server.
 */
public final class ShoutcastInfo {

    /**
     * Every counter is 0, so status marks the station offline, and the title is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Not 0 when the station is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Unlike the counters, the title is reached only through getSongTitle.
     */
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no info" instance; callers compare with it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
