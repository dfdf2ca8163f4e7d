/*
 * Runnable that closes the track-info waiting dialog and opens the info dialog showing only the
 * item's title and description, with artist, album, year and shoutcast blanked.
 */
package com.BelleLor.sansinternet;

final class Audio557952_TitleOnlyTrackInfo
  implements Runnable
{
  final Audio557952 audio;
  final AudioItem item;

  Audio557952_TitleOnlyTrackInfo(Audio557952 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio557952.GETTING_TRACK_INFO_DIALOG_ID);
    this.audio.resetTrackInfo();
    // The info view is refreshed at once, at a different point than the callback path.
    this.audio.updateTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    // Set before showDialog, so the dialog sees that track info is showing.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio557952.TRACK_INFO_DIALOG_ID);
  }
}
