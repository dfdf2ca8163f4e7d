package com.BelleLor.sansinternet;

final class Audio557952$18
  implements Runnable
{
  final Audio557952 audio;
  final AudioItem item;

  Audio557952$18(Audio557952 paramAudioActivity, AudioItem paramAudioItem)
  {
    this.audio = paramAudioActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.releaseSuspendEventsLock();
    // Release and then set at once, so the lock is held again before the dialog opens, at a
    // different point than the callback path.
    this.audio.setSuspendEventsLock();
    this.audio.trackInfoTitle = this.item.title;
    // This path has no track info, so only the item's title and description are shown.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showCastAndDescriptionRows();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
