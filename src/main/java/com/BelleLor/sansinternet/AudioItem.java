package com.BelleLor.sansinternet;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what it is called and what kind of source it is. */
public class AudioItem implements Parcelable {

    /** The kind of source, parsed from the screens' *_track_types arrays. */
    public enum TrackType {
        FILE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A podcast entry is a feed that expands into its episodes. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** Case-insensitive name; anything else (null, "", unknown words) is FILE. */
        public static TrackType parse(String s) {
            if (s != null) {
                for (TrackType t : values()) {
                    if (t.name().equalsIgnoreCase(s.trim())) {
                        return t;
                    }
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String url = "", title = "", description = "", artist = "", album = "", year = "";
    public TrackType type = TrackType.FILE;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = (url != null) ? url : "";
        this.title = (title != null) ? title : "";
        this.description = (description != null) ? description : "";
        this.type = (type != null) ? type : TrackType.FILE;
    }

    /** One shared sentinel that matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && url.equals(other.url) && title.equals(other.title);
    }

    public static boolean areSameItems(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    private boolean isHttp() {
        String u = url.toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** Only remote files are downloaded; streams and feeds never are. */
    public boolean isCacheable() {
        return isHttp() && type == TrackType.FILE;
    }

    public boolean isShareable() {
        return isHttp();
    }

    /** A path with no scheme and not absolute: an asset under the playlist's folder. */
    public boolean isAsset() {
        return !url.contains(":") && !url.startsWith("//") && !url.startsWith("/");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
