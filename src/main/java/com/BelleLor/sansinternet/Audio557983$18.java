package com.BelleLor.sansinternet;

final class Audio557983$18
  implements Runnable
{
  final Audio557983 activity;
  final AudioItem val$item;
  
  Audio557983$18(Audio557983 paramAudio557983, AudioItem paramAudioItem)
  {
    this.activity = paramAudio557983;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Same result as a null TrackInfo: dialog 3 is closed and only the item's title and
    // description are shown.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.updateTrackInfoDialog();
    this.activity.trackInfoTitle = this.val$item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$item.description;
    this.activity.getTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
