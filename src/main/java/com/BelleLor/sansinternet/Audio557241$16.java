package com.BelleLor.sansinternet;

/**
 * Playlist-load listener for Audio557241 that keeps the error text for the -3 and -1 codes and
 * shows resolved track info for the given item.
 */
final class Audio557241$16 implements MetadataFetchTask2.PlaylistLoadListener {
    Audio557241$16(Audio557241 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio557241 activity;
    final AudioItem item;

    @Override
    public final void onLoadError(String resultStr, int duplicate) {
        // Only these two codes store the text; any other code is ignored.
        if (duplicate == -3 || duplicate == -1) {
            this.activity.lastBadHtml = resultStr;
        }
    }

    @Override
    public final void onTrackResolved(
        TrackMetadata resolvedTrack) {
        this.activity.showTrackInfo(this.item, resolvedTrack);
    }

}
