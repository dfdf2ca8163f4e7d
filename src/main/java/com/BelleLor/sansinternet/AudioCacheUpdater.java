/*
 * Marks one key as downloaded in a given cache file and saves that file. onHandleIntent uses the
 * map registered with AudioCacheService if there is one, else reads the file, else starts from an
 * empty map when the file does not exist. It then sets path, cached flag and DOWNLOADED status and
 * writes through AudioCacheSaver.save. Every result broadcast carries KEY; only a success also
 * carries PATH and the autoplay extras taken from the request.
 */
package com.BelleLor.sansinternet;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache file that is not the current one (action SET_DOWNLOADED)
 * and reports SAVED, ERROR or CANCELLED. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reuses the saver's notification under id 3, so both services can be in the foreground at
        // the same time.
        startForeground(3, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.BelleLor.sansinternet.extra.KEY");
        String path = intent.getStringExtra("com.BelleLor.sansinternet.extra.PATH");
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT");

        // Built up front so that every outcome shares the KEY extra; only the action set below
        // differs between outcomes.
        Intent result = new Intent()
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.KEY", key);
        try {
            // The map in memory if that file is registered, else the file itself, else a new map
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // Only a missing file falls back to a new map; a file that exists but fails to
                // read throws IOException and is reported as ERROR.
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // An exception here skips the SAVED action and its extras and lands in one of the
            // catches below.
            AudioCacheSaver.save(this, filename, map);

            // AUTOPLAY defaults to false when the request had none; the pending intent is passed
            // on unchanged, possibly null.
            result.setAction("com.BelleLor.sansinternet.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra("com.BelleLor.sansinternet.extra.PATH", path)
                    .putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", intent.getBooleanExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", false))
                    .putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (InterruptedIOException e) {
            // Caught before IOException because it is a subclass of it.
            result.setAction("com.BelleLor.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
        } catch (IOException e) {
            result.setAction("com.BelleLor.sansinternet.AudioCacheUpdater.broadcast.ERROR");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
