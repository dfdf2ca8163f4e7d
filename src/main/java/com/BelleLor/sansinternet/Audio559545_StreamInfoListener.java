package com.BelleLor.sansinternet;

final class Audio559545_StreamInfoListener implements StreamStatusTask.StreamStatusListener
{
    final Audio559545 outer;

    final AudioItem item;

    Audio559545_StreamInfoListener(final Audio559545 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(final TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onLoadError(final String url, final int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml; any other error code is dropped.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = url;
        }
    }
}
