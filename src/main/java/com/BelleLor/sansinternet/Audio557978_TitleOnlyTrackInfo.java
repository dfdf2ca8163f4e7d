package com.BelleLor.sansinternet;

final class Audio557978_TitleOnlyTrackInfo
  implements Runnable
{
 /**
  * Fallback that shows only the item's title and description when track details are not available.
  */
 Audio557978_TitleOnlyTrackInfo(Audio557978 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  public final void run()
  {
   // Calls the same helpers as Audio557978_TrackInfoListener, but updateTrackInfoDialog runs before the fields are set
   // rather than after.
   audio.removeDialog(3);

    this.audio.resetTrackInfo();
    this.audio.updateTrackInfoDialog();
    audio.trackInfoTitle = this.item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
  final Audio557978 audio;
  final AudioItem item;
}
