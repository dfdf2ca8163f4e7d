/*
 * Track-info callback that dismisses the busy dialog, fills the activity's track-info fields from
 * the item and the TrackInfo result, then opens the track-info dialog.
 */
package com.BelleLor.sansinternet;

final class Audio557983_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio557983 activity;
  final AudioItem item;
  
  Audio557983_TrackInfoListener(Audio557983 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio557983.DIALOG_BUSY);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // With a null result the dialog still opens, showing the title and description and blank
    // artist, album and year.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    // The dialog is refreshed after all fields are set, so an existing dialog shows the new
    // values.
    this.activity.updateTrackInfoDialog();
    this.activity.showDialog(Audio557983.DIALOG_TRACK_INFO);
  }
}
