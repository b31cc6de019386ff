/*
 * Describes one playable track and carries it between components as a Parcelable. Type maps the
 * words used in track type arrays onto kinds. The playback and cache code uses its checks to
 * choose between asset, cache and URL sources.
 */
package id.pelrerio.rohman;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as the track type arrays name it ("asset", "file", "stream", "playlist").
     */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track type word names; an unknown word is a remote file. */
        public static Type fromWord(String word) {
            for (Type type : values()) {
                // Matching ignores case and surrounding spaces: " Stream " gives STREAM. Null is
                // compared as "", which matches no type.
                if (type.name().equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Every call to empty() returns this same instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    /**
     * Only artist, album and year start as ""; title, uri and description keep whatever the
     * constructor gets, null included.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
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

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file or stream, which the cache can download. */
    public boolean isDownloadable() {
        return type != Type.ASSET && uri != null && uri.startsWith("http");
    }

    /** A link that means something to someone else: anything but an asset of this app. */
    public boolean hasShareableUri() {
        return type != Type.ASSET && !TextUtils.isEmpty(uri);
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri, title and type take part. Description, artist, album and year are ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Null-safe on both sides: two nulls are equal, and null against a track is not.
        return a == null ? b == null : a.isSameAs(b);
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
        // Written by enum name. createFromParcel rebuilds it with valueOf, so renaming a constant
        // breaks parcels already made.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel writes: uri, title, description, type, then
            // artist, album, year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
