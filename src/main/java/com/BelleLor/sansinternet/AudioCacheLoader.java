/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. The
 * merge-and-delete flag is never acted on here. It is only copied, with the filename, into the
 * result broadcast, so the receiver can match the result to its request.
 */
package com.BelleLor.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads a cache file from the app files dir, registers the map with AudioCacheService.putCache
 * and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.BelleLor.sansinternet.extra.MERGE_AND_DELETE", false);

        String result;
        // try-with-resources closes the stream on every outcome, including a parse failure.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCache(filename, AudioCacheMap.readFrom(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            // A malformed file also lands here, because readFrom rethrows JSON errors as
            // IOException.
            result = "ERROR";
        }

        // The action is the fixed prefix plus the result, for example the prefix followed by
        // LOADED. A local broadcast reaches only receivers registered in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.FILENAME", filename)
                .putExtra("com.BelleLor.sansinternet.extra.MERGE_AND_DELETE", mergeAndDelete));
    }
}
