/*
 * Runnable that closes the busy dialog and shows the track-info dialog for an item using only its
 * title and description, with the artist, album, year and shoutcast fields blanked.
 */
package com.BelleLor.sansinternet;

final class Audio557262_TitleOnlyTrackInfo implements Runnable {
    Audio557262_TitleOnlyTrackInfo(Audio557262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio557262 activity;
    final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(Audio557262.DIALOG_BUSY);
        this.activity.resetTrackInfo();
        // The dialog is refreshed before the fields are filled, unlike TrackInfoListener.
        this.activity.updateTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // The flag and the fields are set before showDialog so the dialog opens with this item's
        // data.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio557262.DIALOG_TRACK_INFO);
    }

}
