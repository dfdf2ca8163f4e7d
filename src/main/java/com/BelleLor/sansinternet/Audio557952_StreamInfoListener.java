package com.BelleLor.sansinternet;

final class Audio557952_StreamInfoListener
  implements StreamStatusTask.StreamStatusListener
{
  final Audio557952 audio;
  final AudioItem item;

  Audio557952_StreamInfoListener(Audio557952 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackResolved(TrackMetadata resolvedTrack)
  {
    this.audio.showTrackInfo(this.item, resolvedTrack);
  }

  @Override
  public final void onLoadError(String url, int code)
  {
    // Only codes -1 and -3 record the stream's URL; -2, 0 and every other code are ignored.
    switch (code)
    {
    case -2:
    case 0:
    default:
      return;
    case -1:
    case -3:
    }
    // The URL is kept on the activity as lastBadHtml.
    this.audio.lastBadHtml = url;
  }
}
