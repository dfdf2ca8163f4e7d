/*
 * Reads a track's tags off the UI thread and hands them to a callback. doInBackground chooses the
 * data source by URL scheme, reads the tags through readTags and releases the retriever on every
 * path; any exception is kept as a string in the error field. onPostExecute then passes that error
 * and the result, null on failure, to deliver. readTags, release and deliver are static and take
 * the retriever or callback as arguments.
 */
package com.BelleLor.sansinternet;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote (http/https) or local file. */
public class MetadataFetchTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;
    /**
     * Written on the background thread when reading fails and read in onPostExecute; it stays null
     * on success.
     */
    private String error;

    public MetadataFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file://") ? url.substring(7) : url);
            }
            return readTags(retriever);
        } catch (Exception e) {
            error = e.toString();
            return null;
        } finally {
            // Runs on both the return and the exception path, so the retriever's native resources
            // are freed either way.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        deliver(callback, error, info);
    }

    /** Title, artist, album and year (missing ones as ""), and the bitrate in kbps. */
    static TrackInfo readTags(MediaMetadataRetriever r) {
        TrackInfo info = new TrackInfo();
        info.title = tag(r, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(r, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(r, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(r, MediaMetadataRetriever.METADATA_KEY_YEAR);
        String bitrate = tag(r, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The tag is in bits per second and integer division gives whole kbps: 320000 becomes 320,
        // 999 becomes 0. A non-numeric tag throws NumberFormatException, which doInBackground
        // turns into an error.
        info.bitrate = bitrate.isEmpty() ? 0 : Integer.parseInt(bitrate) / 1000;
        return info;
    }

    private static String tag(MediaMetadataRetriever r, int key) {
        String value = r.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever r) {
        try {
            r.release(); // declares IOException from API 29
        } catch (Exception ignored) {
        }
    }

    static void deliver(TrackInfoCallback callback, String error, TrackMetadata info) {
        if (error != null) {
            callback.onError(error);
        }
        callback.onTrackInfo((TrackInfo) info);
    }
}
