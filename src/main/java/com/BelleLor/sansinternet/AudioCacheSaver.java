/*
 * Saves an in-memory audio cache map to private app storage on IntentService's worker thread and
 * announces the outcome by local broadcast. onHandleIntent looks up the map by filename and hands
 * it to save. save writes a temporary file, then renames it over the real one, so the target is
 * only replaced after a complete write. onHandleIntent turns the exceptions save raises into the
 * broadcast's action suffix. save and notification are static, so AudioCacheUpdater uses the same
 * write path and foreground notification.
 */
package com.BelleLor.sansinternet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app
 * files dir and reports SAVED, ERROR or CANCELLED. Runs in the foreground (started with
 * startForegroundService).
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground id 2 differs from the updater's 3 and the player's 1, so each service keeps
        // its own notification.
        startForeground(2, notification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);

        // A filename with no registered map skips the write entirely and is reported as ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (InterruptedIOException e) {
                // InterruptedIOException is a subclass of IOException, so its catch must come
                // first to tell a cancelled write from a failed one.
                result = "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // The action is the prefix plus SAVED, ERROR or CANCELLED; the filename extra lets
        // listeners match the result to their own cache file.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.FILENAME", filename));
    }

    /** Writes the map to filename + ".tmp", then renames it over filename. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // Without MODE_APPEND, openFileOutput truncates any leftover .tmp file; try-with-resources
        // closes the stream before the rename, and also when writeTo throws, which leaves the
        // previous file untouched.
        try (OutputStream out = context.openFileOutput(filename + ".tmp", MODE_PRIVATE)) {
            map.writeTo(out);
        }
        File file = context.getFileStreamPath(filename);
        // A failed rename throws, which callers report as ERROR; the .tmp file is then overwritten
        // by the next save.
        if (!context.getFileStreamPath(filename + ".tmp").renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /** The foreground notification of the cache's helper services, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // An ongoing notification with the system download icon and no title; setOngoing keeps it
        // from being swiped away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }
}
