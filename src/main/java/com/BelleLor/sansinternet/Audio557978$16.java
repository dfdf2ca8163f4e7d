package com.BelleLor.sansinternet;

final class Audio557978$16 implements MetadataFetchTask2.PlaylistLoadListener
{
	final Audio557978 audio;
	final AudioItem item;

	Audio557978$16(Audio557978 audio, AudioItem item)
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
	public final void onLoadError(String html, int htmlAgeInDays)
	{
	    // Ages -3 and -1 both keep the HTML in lastBadHtml; other ages leave it unchanged.
	    if (htmlAgeInDays == -3)
	    {
	    	audio.lastBadHtml = html;
	    }
	    else if (htmlAgeInDays == -1)
	    {
	    	audio.lastBadHtml = html;
	    }
	}
}
