package com.BelleLor.sansinternet;

/** Receives the tags of a file or asset; on failure onError comes first, then onTrackInfo(null). */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);

    default void onError(String message) {
    }
}
