package com.BelleLor.sansinternet;

final class Audio557983$17
  implements TrackInfoCallback
{
  final Audio557983 activity;
  final AudioItem val$item;
  
  Audio557983$17(Audio557983 paramAudio557983, AudioItem paramAudioItem)
  {
    this.activity = paramAudio557983;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 shows the track details.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.val$item.title;
    // Without track info, the artist, album and year are blank, but the title and description
    // still come from the item.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared in both cases, so nothing from an earlier track is left in
    // it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$item.description;
    this.activity.getTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.updateTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
