package com.garravel.btsofflinemusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file or a live stream
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track; the names are the values of the track types string array.
     */
    public enum AudioType {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared empty item, used where a track is needed but there is none.
     */
    private static final AudioItem NONE = new AudioItem("", null, null, null, null, null,
            AudioType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public AudioType type;

    AudioItem(String uri, String title, String description, String artist, String album,
              String year, AudioType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName == null ? null : AudioType.valueOf(typeName);
    }

    public static AudioItem none() {
        return NONE;
    }

    /**
     * Key under which a URI is compared and cached: "" for null, otherwise the trimmed URI.
     */
    public static String normalizeKey(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /**
     * True when both are null, or both are set and their normalized URIs match ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return normalizeKey(a.uri).equalsIgnoreCase(normalizeKey(b.uri));
    }

    /**
     * True for an http or https URI, ignoring case.
     */
    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * True for a file under the playlist's asset folder.
     */
    public boolean isAsset() {
        return !isRemote();
    }

    public boolean hasUrl() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the values of one item; the file becomes the item's URI.
     */
    public static class AudioItemBuilder {
        public String file;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public AudioType type = AudioType.ASSET;

        public AudioItem build() {
            return new AudioItem(file, title, description, artist, album, year, type);
        }
    }
}
