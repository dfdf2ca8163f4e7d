package com.BelleLor.sansinternet;

final class Audio557983_StreamInfoListener
  implements StreamStatusTask.StreamStatusListener
{
  final Audio557983 activity;
  final AudioItem item;
  
  Audio557983_StreamInfoListener(Audio557983 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackResolved(TrackMetadata resolvedTrack)
  {
    // Every resolved track is passed to the activity together with the item this listener was made
    // for.
    this.activity.showTrackInfo(this.item, resolvedTrack);
  }
  
  @Override
  public final void onLoadError(String url, int code)
  {
    // The URL is kept only for error codes -3 and -1; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = url;
    }
  }
}
