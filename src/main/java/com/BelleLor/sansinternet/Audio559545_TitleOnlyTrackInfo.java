/*
 * Runnable that shows track dialog 2 with only the item's title and description, after removing
 * dialog 3, clearing the artist, album, year and shoutcast fields and resetting the scroll. It
 * calls updateTrackInfoDialog before these fields are assigned.
 */
package com.BelleLor.sansinternet;

final class Audio559545_TitleOnlyTrackInfo implements Runnable
{
    final Audio559545 outer;

    final AudioItem item;

    Audio559545_TitleOnlyTrackInfo(final Audio559545 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.updateTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
