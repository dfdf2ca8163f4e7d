package com.BelleLor.sansinternet;

final class Audio557952$16
  implements MetadataFetchTask2.PlaylistLoadListener
{
  final Audio557952 audio;
  final AudioItem item;

  Audio557952$16(Audio557952 paramAudioActivity, AudioItem paramAudioItem)
  {
    this.audio = paramAudioActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackResolved(TrackMetadata paramResolvedTrack)
  {
    this.audio.showTrackInfo(this.item, paramResolvedTrack);
  }

  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 record the failure text; -2, 0 and every other code are ignored.
    switch (paramInt)
    {
    case -2:
    case 0:
    default:
      return;
    case -1:
    case -3:
    }
    // The string is kept on the activity as lastBadHtml.
    this.audio.lastBadHtml = paramString;
  }
}
