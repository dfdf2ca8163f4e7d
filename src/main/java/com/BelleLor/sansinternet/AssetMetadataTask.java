package com.BelleLor.sansinternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset from its descriptor, then closes the descriptor. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;
    private String error;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataFetchTask.readTags(retriever);
        } catch (Exception e) {
            error = e.toString();
            return null;
        } finally {
            MetadataFetchTask.release(retriever);
            try {
                afd.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        MetadataFetchTask.deliver(callback, error, info);
    }
}
