package com.BelleLor.sansinternet;

/** Status of a live stream, as read from its SHOUTcast status page. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public String title = "";
    public int online, currentListeners, totalListeners, peakListeners, maxListeners, bitrate;

    /** The song title; never null. */
    public String getTitle() {
        return title != null ? title : "";
    }

    /** One shared instance meaning "nothing known"; the screens compare it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
