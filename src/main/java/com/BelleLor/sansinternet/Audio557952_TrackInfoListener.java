/*
 * Callback that closes the waiting dialog and fills the track info fields from a fetched
 * TrackInfo, keeping the item's own title and description, and then opens the info dialog.
 */
package com.BelleLor.sansinternet;

final class Audio557952_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio557952 audio;
  final AudioItem item;

  Audio557952_TrackInfoListener(Audio557952 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio557952.GETTING_TRACK_INFO_DIALOG_ID);
    // The finished fetch is dropped first; the info view is refreshed just before dialog 2 opens.
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.updateTrackInfoDialog();
    this.audio.showDialog(Audio557952.TRACK_INFO_DIALOG_ID);
  }
}
