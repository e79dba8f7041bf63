package com.mivorio.dev531981.app560581;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One track of a playlist. Made by Playlist.PlaylistBuilder from the four track arrays of a radio
 * (uri, title, description, type), restored from a saved playlist file or from a Parcel.
 */
public class AudioItem implements Parcelable {
    /**
     * What the uri of a track names. Read leniently from the track types array: "stream" is a live
     * radio stream, "podcast" a feed that EXPAND replaces by its episodes, anything else a file.
     */
    public enum TrackType {
        STREAM,
        FILE,
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** The text used in the track types array and in a saved playlist. */
        public String tag() {
            return name().toLowerCase(Locale.US);
        }

        public static TrackType fromString(String text) {
            if (text != null) {
                String type = text.trim();
                if ("stream".equalsIgnoreCase(type)) {
                    return STREAM;
                }
                if ("podcast".equalsIgnoreCase(type)) {
                    return PODCAST;
                }
            }
            return FILE;
        }
    }

    /** A uri that starts with a scheme ("http:", "file:", ...). One without is an asset name. */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    private static final AudioItem EMPTY = new AudioItem("", null, null, TrackType.FILE);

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
        this.type = type != null ? type : TrackType.FILE;
    }

    protected AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.album = in.readString();
        this.artist = in.readString();
        this.year = in.readString();
        String typeName = in.readString();
        this.type = typeName != null ? TrackType.valueOf(typeName) : TrackType.FILE;
    }

    /** The shared placeholder for "no track". Its uri is empty, so it is the same as no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri has no scheme: the track is a file bundled in the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !SCHEME.matcher(uri).find();
    }

    /** True for an http or https uri, which can be shared as a link. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A file on the web can be downloaded into the cache; a stream or a feed cannot. */
    public boolean isDownloadable() {
        return isRemote() && type == TrackType.FILE;
    }

    /** Same track: equal non-empty uri and equal title. False against null and empty(). */
    public boolean isSameAs(AudioItem other) {
        if (other == null || uri == null || uri.isEmpty()) {
            return false;
        }
        return uri.equals(other.uri) && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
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

    @Override
    public String toString() {
        return "AudioItem{" + type + " " + uri + " \"" + title + "\"}";
    }
}
