package com.BelleLor.sansinternet;

final class Audio559545$18 implements Runnable
{
    final /* synthetic */ Audio559545 outer;

    final /* synthetic */ AudioItem item;

    Audio559545$18(final Audio559545 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // Unlike the callback path, the dialog is prepared before the fields are filled.
        this.outer.updateTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.getTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
