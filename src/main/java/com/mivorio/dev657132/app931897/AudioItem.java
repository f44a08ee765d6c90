/*
 * A parcelable track record: a URI plus display metadata and a TrackType. Two tracks count as the
 * same by URI alone. The URI also decides where a track plays from: isAsset for scheme-less
 * relative names, and isWebUri, behind isCacheable and showsUri, for http and https. The parcel
 * order is fixed as uri, title, description, album, artist, year, then the type name, and CREATOR
 * reads the fields back in that order.
 */
package com.mivorio.dev657132.app931897;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset name relative to the playlist folder, or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Returned by empty(). Its null uri makes isSameTrack false for it even against itself, so
     * only the identity check in areSame matches it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls, or one object, count as the same. Otherwise both URIs must be non-null and equal,
     * so a null a against a non-null b gives false.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && other.uri != null && uri.equals(other.uri);
    }

    public boolean isCacheable() {
        return isWebUri();
    }

    public boolean showsUri() {
        return isWebUri();
    }

    public boolean isAsset() {
        // True for a non-empty name without a scheme separator, such as "song.mp3". Any URI that
        // contains "://" is not an asset.
        return uri != null && !uri.isEmpty() && !uri.contains("://");
    }

    private boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Written by name so that the reader can restore it with valueOf; a null type is written
        // as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A null name comes back as FILE, so an item read from a parcel never has a null type.
            item.type = type == null ? TrackType.FILE : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

}
