package com.BelleLor.sansinternet;

final class Audio559545$16 implements MetadataFetchTask2.PlaylistLoadListener
{
    final /* synthetic */ Audio559545 outer;

    final /* synthetic */ AudioItem item;

    Audio559545$16(final Audio559545 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(final TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onLoadError(final String s, final int n) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = s;
        }
    }
}
