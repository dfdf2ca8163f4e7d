package com.BelleLor.sansinternet;

/**
 * Playlist-load listener for Audio557262 that keeps the error text for the -3 and -1 codes and
 * shows resolved track info.
 */
final class Audio557262$16 implements MetadataFetchTask2.PlaylistLoadListener {
    Audio557262$16(Audio557262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio557262 activity;
    final AudioItem item;

    @Override
    public final void onLoadError(String resultStr, int duplicate) {
        // Only these two codes store the text into lastErrorHtml; other codes are ignored.
        if (duplicate == -3 || duplicate == -1) {
            this.activity.lastErrorHtml = resultStr;
        }
    }

    @Override
    public final void onTrackResolved(
        TrackMetadata resolvedTrack) {
        this.activity.showTrackInfo(this.item, resolvedTrack);
    }

}
