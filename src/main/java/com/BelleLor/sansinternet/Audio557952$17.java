package com.BelleLor.sansinternet;

final class Audio557952$17
  implements TrackInfoCallback
{
  final Audio557952 audio;
  final AudioItem item;

  Audio557952$17(Audio557952 paramAudioActivity, AudioItem paramAudioItem)
  {
    this.audio = paramAudioActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is replaced by dialog 2, which shows the track info.
    this.audio.removeDialog(3);
    // The finished fetch is dropped first; the info view is refreshed just before dialog 2 opens.
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // With null info the artist, album and year fields become empty strings rather than keeping
      // values from an earlier track.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, even when info is present.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.getTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.updateTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
