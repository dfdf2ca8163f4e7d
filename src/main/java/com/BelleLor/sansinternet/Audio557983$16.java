package com.BelleLor.sansinternet;

final class Audio557983$16
  implements MetadataFetchTask2.PlaylistLoadListener
{
  final Audio557983 activity;
  final AudioItem val$item;
  
  Audio557983$16(Audio557983 paramAudio557983, AudioItem paramAudioItem)
  {
    this.activity = paramAudio557983;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackResolved(TrackMetadata paramResolvedTrack)
  {
    // Every resolved track is passed to the activity together with the item this listener was made
    // for.
    this.activity.showTrackInfo(this.val$item, paramResolvedTrack);
  }
  
  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // The HTML is kept only for error codes -3 and -1; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
