/*
 * Callback for a track-info lookup that closes the busy dialog, copies the item's title and
 * description plus the lookup's artist, album and year into the activity, and shows the track-info
 * dialog.
 */
package com.BelleLor.sansinternet;

final class Audio557241_TrackInfoListener implements TrackInfoCallback {
    Audio557241_TrackInfoListener(Audio557241 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio557241 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio557241.DIALOG_BUSY);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // The refresh comes after every field is set so the dialog shows the new values.
        this.activity.updateTrackInfoDialog();
        this.activity.showDialog(Audio557241.DIALOG_TRACK_INFO);
    }
}
