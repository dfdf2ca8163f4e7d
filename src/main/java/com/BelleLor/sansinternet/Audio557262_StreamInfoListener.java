package com.BelleLor.sansinternet;

/**
 * Live-stream status listener for Audio557262 that keeps the stream's URL for the -3 and -1 codes
 * and shows resolved track info.
 */
final class Audio557262_StreamInfoListener implements StreamStatusTask.StreamStatusListener {
    Audio557262_StreamInfoListener(Audio557262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio557262 activity;
    final AudioItem item;

    @Override
    public final void onLoadError(String url, int code) {
        // Only these two codes store the URL into lastErrorHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastErrorHtml = url;
        }
    }

    @Override
    public final void onTrackResolved(
        TrackMetadata resolvedTrack) {
        this.activity.showTrackInfo(this.item, resolvedTrack);
    }

}
