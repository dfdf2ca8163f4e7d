/*
 * Track-info callback: it removes dialog 3 and fills Audio557978's track-info fields from the
 * item's title and description plus any artist, album and year in TrackInfo, then refreshes and
 * shows dialog 2.
 */
package com.BelleLor.sansinternet;

final class Audio557978_TrackInfoListener implements TrackInfoCallback
{
	final Audio557978 audio;
	final AudioItem item;

	Audio557978_TrackInfoListener(Audio557978 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);

		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		// The refresh comes after every field is set, so the dialog shows the new values.
		audio.updateTrackInfoDialog();
		audio.showDialog(2);
	}
}
