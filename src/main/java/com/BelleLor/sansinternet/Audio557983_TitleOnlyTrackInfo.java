/*
 * Runnable that dismisses the activity's busy dialog and opens its track-info dialog with only the
 * item's title and description, blanking the artist, album, year and shoutcast fields.
 */
package com.BelleLor.sansinternet;

final class Audio557983_TitleOnlyTrackInfo
  implements Runnable
{
  final Audio557983 activity;
  final AudioItem item;
  
  Audio557983_TitleOnlyTrackInfo(Audio557983 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio557983.DIALOG_BUSY);
    this.activity.resetTrackInfo();
    this.activity.updateTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    // The flag is set before showDialog so the activity treats the dialog as showing.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio557983.DIALOG_TRACK_INFO);
  }
}
