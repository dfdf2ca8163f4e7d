package com.BelleLor.sansinternet;

final class Audio557978_StreamInfoListener implements StreamStatusTask.StreamStatusListener
{
	final Audio557978 audio;
	final AudioItem item;

	Audio557978_StreamInfoListener(Audio557978 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(TrackMetadata info)
	{
		// Forwards the resolved track to the activity for this item.
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onLoadError(String url, int code)
	{
	    // Codes -3 and -1 both keep the URL in lastBadHtml; other codes leave it unchanged.
	    if (code == -3)
	    {
	    	audio.lastBadHtml = url;
	    }
	    else if (code == -1)
	    {
	    	audio.lastBadHtml = url;
	    }
	}
}
