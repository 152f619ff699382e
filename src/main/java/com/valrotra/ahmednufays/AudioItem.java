/*
 * Describes a playable track and how its uri is read, and travels between components as a
 * Parcelable. The type picks the source: assets, files and resources are local, while an http or
 * https prefix on the uri marks a track as remote. Two items count as the same track when both uri
 * and type match; the other fields don't matter.
 */
package com.valrotra.ahmednufays;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset name, file path or URL, and the cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in the track_types arrays.
     */
    public enum TrackType {
        ASSET, FILE, RESOURCE, URL, STREAM, PLAYLIST, PODCAST;

        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // Case is ignored and spaces are trimmed, so " stream " gives STREAM; null, empty
                // or unknown names fall back to URL.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return URL;
        }

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Playlist files and podcast feeds are replaced by their tracks when a list is expanded.
         */
        boolean isExpandable() {
            return this == PLAYLIST || this == PODCAST;
        }
    }

    String uri, title, description, album, artist, year, date;
    int duration;
    TrackType type = TrackType.URL;

    /**
     * One shared instance with a null uri, so sameAs never matches it, not even against itself;
     * areSame still matches it by identity.
     */
    private static final AudioItem EMPTY = new AudioItem();

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.sameAs(b));
    }

    boolean sameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    boolean isRemote() {
        // Only the two lowercase prefixes count, and the type is not consulted.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    boolean isResource() {
        return type == TrackType.RESOURCE;
    }

    boolean isDownloadable() {
        // Example: a URL track with an https uri is downloadable, while the same uri typed as
        // STREAM or PODCAST is not.
        return isRemote() && !type.isLiveStream() && !type.isExpandable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fixed order, with the type name last at index 7 and the duration after the array;
        // createFromParcel reads them back by the same positions.
        out.writeStringArray(new String[]{uri, title, description, album, artist, year, date, type.name()});
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[7]));
            item.album = s[3];
            item.artist = s[4];
            item.year = s[5];
            item.date = s[6];
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
