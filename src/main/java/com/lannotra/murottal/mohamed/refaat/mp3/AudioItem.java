package com.lannotra.murottal.mohamed.refaat.mp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset name in the playlist's folder, an absolute file
 * path, or a remote http(s) address.
 */
final class AudioItem implements Parcelable {
    enum TrackType {
        AUDIO_FILE,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    final String uri;
    final String title;
    final String description;
    final TrackType type;
    final String location;
    final String museum;
    final String artifact;

    private AudioItem(String uri, String title, String description, TrackType type,
                      String location, String museum, String artifact) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.location = location;
        this.museum = museum;
        this.artifact = artifact;
    }

    /** A shared item with no track, for "nothing playing". */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !isRemote() && !uri.startsWith("/");
    }

    /** An asset's path: the playlist folder plus the name; an empty or null folder leaves the name. */
    String getAssetPath(String folder) {
        return ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
    }

    /** Only remote files can be downloaded to the cache. */
    boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    /** Whether two items name the same track: the same URI once normalized, in any case. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.uri != null) && (b.uri != null)
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** Trims the URI and lower-cases its scheme, so "HTTP://x" and "http://x" compare equal. */
    static String normalizeUri(String uri) {
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && (type == other.type)
                && ObjectUtils.equal(location, other.location) && ObjectUtils.equal(museum, other.museum)
                && ObjectUtils.equal(artifact, other.artifact);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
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
        dest.writeString(type.name());
        dest.writeString(location);
        dest.writeString(museum);
        dest.writeString(artifact);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    static final class Builder {
        String uri;
        String title;
        String description;
        TrackType type = TrackType.AUDIO_FILE;
        String location;
        String museum;
        String artifact;

        AudioItem build() {
            return new AudioItem(uri, title, description, type, location, museum, artifact);
        }
    }
}
