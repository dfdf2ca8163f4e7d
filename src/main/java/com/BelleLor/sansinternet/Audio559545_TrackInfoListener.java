/*
 * TrackInfoCallback that fills the outer activity's track fields from the item and the received
 * TrackInfo, then shows dialog 2 after removing dialog 3. updateTrackInfoDialog runs only after
 * every field is assigned.
 */
package com.BelleLor.sansinternet;

final class Audio559545_TrackInfoListener implements TrackInfoCallback
{
    final Audio559545 outer;

    final AudioItem item;

    Audio559545_TrackInfoListener(final Audio559545 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with the artist, album and year set to empty
        // strings instead of metadata.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.updateTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
