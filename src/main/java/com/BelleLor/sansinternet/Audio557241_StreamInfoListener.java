package com.BelleLor.sansinternet;

/**
 * Live-stream status listener for Audio557241 that keeps the stream's URL for the -3 and -1 codes
 * and shows resolved track info for the given item.
 */
final class Audio557241_StreamInfoListener implements StreamStatusTask.StreamStatusListener {
    Audio557241_StreamInfoListener(Audio557241 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio557241 activity;
    final AudioItem item;

    @Override
    public final void onLoadError(String url, int code) {
        // Only these two codes store the URL; any other code is ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackResolved(
        TrackMetadata resolvedTrack) {
        this.activity.showTrackInfo(this.item, resolvedTrack);
    }

}
