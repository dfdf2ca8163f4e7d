/*
 * Keeps the audio cache map that is current, keyed by source URI, and drives the helper services
 * that load, save, update and download it. It listens for their local broadcasts and passes
 * results on under its own AudioCache actions. A download runs this way: startDownload counts it
 * and goes foreground, then starts FileDownloader. FileDownloaderReceiver updates the map status
 * and lowers the count, and once the count reaches zero it saves if anything changed and leaves
 * the foreground. Loads and saves are matched to their replies through loadingFilename and
 * savingFilename. Maps are shared between instances by filename in the static cacheMaps registry.
 * onCreate must run before any other method, because it sets broadcastManager and registers the
 * four receivers.
 */
package com.BelleLor.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements AudioCacheApi {


    // Handles replies from the saver service. A reply counts only when its filename equals
    // savingFilename, so replies for any other save are ignored.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.BelleLor.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {

                    // Recording the save time makes hasUnsavedChanges false until the next status
                    // change moves lastChangeTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    // Clearing savingFilename lets startSave accept this name again. After that, a
                    // load held in pendingLoadFilename is started and the field is cleared.
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }

                }

                return;

            }

            // A cancelled save leaves lastSaveTime as it was, so the changes stay unsaved and the
            // next saveIfChanged writes them again.
            if ("com.BelleLor.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }

                }

                return;

            }

            // Same cleanup as a cancelled save, with a generic error broadcast in place of a
            // result.
            if ("com.BelleLor.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }

                }

            }

        }

    }

    // Handles replies from the loader service, both for plain loads and for merge-and-delete
    // requests sent by mergeCache.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.BelleLor.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {

                    // N.B Merge-and-delete use case
                    boolean mergeAndDelete = intent.getBooleanExtra("com.BelleLor.sansinternet.extra.MERGE_AND_DELETE", false);
                    // Merge path: the loaded file's data is folded into the current file, and the
                    // loaded file is then removed from storage, from the registry and from future
                    // merges.
                    if (mergeAndDelete) {

                        boolean successful = false;
                        // Merging the current file into itself is skipped. Without a registered
                        // map for filename, nothing is merged and no LOADED broadcast is sent.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {

                            AudioCacheMap loaded = getCache(filename);
                            if (loaded != null) {

                                // Merge the current data into the loaded map and make it current
                                loaded.deleteListener = mapListener;
                                loaded.statusListener = itemStatusListener;

                                // The in-memory data is merged into the loaded map. That map then
                                // becomes current and is registered under currentFilename, not
                                // under the merged file's name.
                                if ((loaded != cache) && (cache != null)) {
                                    loaded.merge(cache);
                                }

                                cache = loaded;
                                putCache(currentFilename, cache);

                                // Delete the merged cache file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteComplete (boolean successful) {
                                        }
                                    }).execute(path);
                                }

                                // Mark the merged cache as not found
                                markNotFound(AudioCacheService.this, filename);

                                // Dropping the registry entry keeps the merged file's old map from
                                // being picked up by a later getCache.
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }

                                successful = true;

                            }

                        }

                        // Bumping lastChangeTime makes saveIfChanged write the merged data to the
                        // current file.
                        if (successful) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                        return;

                    }

                    // N.B Is it still wanted?
                    if (filename.equals(currentFilename)) {

                        // selectCache runs while loadingFilename still equals filename. If it
                        // finds no registered map, its inner loadCache sees the same name and does
                        // not start a second load. When the loaded map differs from the
                        // placeholder map, the placeholder's edits are merged into it.
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";

                    }

                }

                return;

            }

            // Only the load currently in flight can be cancelled; a reply for any other name is
            // ignored.
            if ("com.BelleLor.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";

                }

                return;

            }

            // For merge requests a missing file is only recorded, with no error broadcast. For a
            // plain load in flight, an error is broadcast and the load slot is freed.
            if ("com.BelleLor.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.BelleLor.sansinternet.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);

                } else if ((filename != null) && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";

                }

                return;

            }

            // Loader errors on merge requests stay silent; errors on the plain load in flight are
            // reported and free the slot.
            if ("com.BelleLor.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.BelleLor.sansinternet.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete && (filename != null) && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";

                }

            }

        }

    }

    // Handles replies from the updater service, which records downloads finished for cache files
    // other than the current one.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.BelleLor.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.KEY");
                if ((from != null) && (from.length() > 0)) {

                    String to = intent.getStringExtra("com.BelleLor.sansinternet.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", false);
                    // The caller's autoplay PendingIntent is fired here; a cancelled PendingIntent
                    // is ignored.
                    if (autoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignore) {}
                        }

                    }

                    // A download counted by this service releases its count here. Once the count
                    // reaches zero, unsaved changes are saved and the foreground notification is
                    // removed.
                    if (isPending(from)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }

                        }

                        broadcastDownloaded(from, to);

                        activeDownloads--;
                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);

                        }

                        return;

                    }


                    // The key was not counted here, so the result is only passed on.
                    broadcastDownloaded(from, to);

                }

                return;

            }

            // Cancel and error replies only matter for keys still pending here. Others return at
            // once and leave the count untouched.
            if ("com.BelleLor.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.KEY");
                if ((from == null) || (from.length() <= 0) || !isPending(from)) {
                    return;
                }

                if (pendingDownloads != null) {

                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                }

                activeDownloads--;
                if (activeDownloads <= 0) {

                    activeDownloads = 0;

                    saveIfChanged();
                    stopForeground(true);

                }

                return;

            }

            if ("com.BelleLor.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.KEY");
                if ((from == null) || (from.length() <= 0) || !isPending(from)) {
                    return;
                }

                if (pendingDownloads != null) {

                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                }

                activeDownloads--;
                if (activeDownloads <= 0) {

                    activeDownloads = 0;

                    saveIfChanged();
                    stopForeground(true);

                }

            }

        }

    }

    // Handles FileDownloader broadcasts. A broadcast is acted on when it names the current cache
    // file or when the current map tracks its source URI.
    public class FileDownloaderReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // current is true only when the broadcast's cache filename equals currentFilename. A
            // download started for an earlier file therefore arrives with current false.
            boolean current = false;

            String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.AUDIO_CACHE_FILENAME");
            if ((filename != null) && filename.equals(currentFilename)) {
                current = true;
            }

            if ("com.BelleLor.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.FROM_URI");
                // Untracked keys from other files are ignored. markPending can run after
                // startDownload has already added the key, since the set keeps one copy of each
                // key.
                if ((from == null) || (from.length() <= 0) || (!current && !cache.isTracked(from))) {
                    return;
                }

                String to = intent.getStringExtra("com.BelleLor.sansinternet.extra.TO_PATH");

                cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                markPending(from);

                broadcastDownloading(from, to);

                return;

            }

            if ("com.BelleLor.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.FROM_URI");
                if ((from == null) || (from.length() <= 0)) {
                    return;
                }

                // Results for this map mark the item cached and DOWNLOADED, and both steps go
                // through the map's status listener.
                if (current || cache.isTracked(from)) {

                    String to = intent.getStringExtra("com.BelleLor.sansinternet.extra.TO_PATH");

                    cache.setCached(from, true);
                    cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", false);
                    if (autoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignore) {}
                        }

                    }

                    // pending is read before the key leaves the set, because removing it first
                    // would make isPending false. Broadcasts for the current file always lower the
                    // count.
                    boolean pending = current || isPending(from);

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                    }

                    broadcastDownloaded(from, to);

                    if (pending) {

                        activeDownloads--;
                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);

                        }

                    }

                }

                // A download for another cache file is also handed to the updater so that file's
                // saved map records it, even when the current map tracks the same key.
                if (!current) {

                    // The download belongs to another cache file, so let the updater record it there
                    String to = intent.getStringExtra("com.BelleLor.sansinternet.extra.TO_PATH");
                    // All three values are required; with any of them null or empty the result is
                    // not forwarded.
                    if ((filename == null) || (filename.length() <= 0) || (from == null) || (from.length() <= 0) || (to == null) || (to.length() <= 0)) {
                        return;
                    }

                    Intent updaterIntent = new Intent("com.BelleLor.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // The downloader's extras are copied first, so the extras set right after
                        // overwrite any copied values with the same keys.
                        updaterIntent.putExtras(intent.getExtras());
                    }

                    updaterIntent.putExtra("com.BelleLor.sansinternet.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("com.BelleLor.sansinternet.extra.KEY", from);
                    updaterIntent.putExtra("com.BelleLor.sansinternet.extra.PATH", to);

                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                }

                return;

            }

            // Progress updates refresh the same notification id used for startForeground, so the
            // ongoing notification shows the newest file and byte counts.
            if ("com.BelleLor.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.FROM_URI");
                if ((from == null) || (from.length() <= 0) || (!current && !cache.isTracked(from))) {
                    return;
                }

                long currentBytes = intent.getLongExtra("com.BelleLor.sansinternet.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.BelleLor.sansinternet.extra.TOTAL_BYTES", 0);

                String to = intent.getStringExtra("com.BelleLor.sansinternet.extra.TO_PATH");

                // The display text is the last path segment, such as "track.mp3" for
                // "/files/audio/track.mp3". A backslash is tried only when no slash is present,
                // and the whole path is kept when neither occurs.
                String display = "";
                if (to != null) {

                    display = to;

                    int pos = to.lastIndexOf('/');
                    if (pos < 0) {
                        pos = to.lastIndexOf('\\');
                    }

                    if (pos >= 0) {
                        display = to.substring(pos + 1);
                    }

                }

                // The byte counts are narrowed to int for the notification's progress bar.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText(display)
                                .setProgress((int) totalBytes, (int) currentBytes, false).build();

                notificationManager.notify(R.id.audio_download_notification, notification);

                return;

            }

            // A tracked item is marked CANCELLED even when it is not pending here. The count is
            // lowered only for the current file or a pending key.
            if ("com.BelleLor.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.FROM_URI");
                if ((from == null) || (from.length() <= 0) || (!current && !cache.isTracked(from))) {
                    return;
                }

                cache.setStatus(from, CacheItem.CacheStatus.CANCELLED);

                if (!current && !isPending(from)) {
                    return;
                }

                if (pendingDownloads != null) {

                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                }

                activeDownloads--;
                if (activeDownloads <= 0) {

                    activeDownloads = 0;

                    saveIfChanged();
                    stopForeground(true);

                }

                return;

            }

            // When the downloader sent a message, it is passed on with the source URI in FILE.
            // Otherwise a generic error with an empty FILE is sent.
            if ("com.BelleLor.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {

                String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.FROM_URI");
                if ((from == null) || (from.length() <= 0) || (!current && !cache.isTracked(from))) {
                    return;
                }

                cache.setStatus(from, CacheItem.CacheStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.BelleLor.sansinternet.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {

                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.ERROR")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.BelleLor.sansinternet.extra.ERROR_MESSAGE", errorMessage)
                            .putExtra("com.BelleLor.sansinternet.extra.FILE", from));

                } else {
                    broadcastError();
                }

                if (!current && !isPending(from)) {
                    return;
                }

                if (pendingDownloads != null) {

                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                }

                activeDownloads--;
                if (activeDownloads <= 0) {

                    activeDownloads = 0;

                    saveIfChanged();
                    stopForeground(true);

                }

            }


        }

    }


    // currentFilename is empty until a file is selected; selectFile then moves the existing data
    // into the first chosen file.
    private String currentFilename = "", pendingLoadFilename = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // Names of the load and save in flight, used to match replies. They are set to "" in onCreate
    // and onDestroy and stay null before onCreate.
    private String loadingFilename, savingFilename;

    // activeDownloads counts downloads that keep the service in the foreground and never goes
    // below zero. pendingDownloads holds their source URIs and is null whenever it would be empty.
    private int activeDownloads;
    // Times in milliseconds; the map counts as changed only while lastChangeTime is later than
    // lastSaveTime.
    private long lastChangeTime, lastSaveTime;
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Turns a map's file-delete result into a DELETED broadcast, or an error naming the path that
    // could not be deleted.
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {


        @Override
        public void onDeleteComplete (String key, String path, boolean successful) {

            if (successful) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }

        }

    };

    // The map in use. selectCache, the merge path and onCreate replace it, and onDestroy sets it
    // to null, after which the API methods return their defaults.
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    // Static registry of maps by cache filename, shared by all instances and created lazily as a
    // ConcurrentHashMap. Empty names are ignored, and a null map removes the entry.
    private static Map<String, AudioCacheMap> cacheMaps;
    public static void putCache (String filename, AudioCacheMap cache) {

        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        if (cache == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, cache);
        }

    }

    // Returns null for an empty or null name and before anything has been registered.
    public static AudioCacheMap getCache (String filename) {

        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }

        return null;

    }

    // Set in onCreate; every broadcast method and receiver registration needs it.
    LocalBroadcastManager broadcastManager;

    private AudioCacheApi.StatusListener statusListener;
    // Attached to whichever map is current. Each status change marks the data unsaved, broadcasts
    // STATUS_CHANGE and calls statusListener if one is set.
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener() {


        @Override
        public void onStatusChange (String key, CacheItem.CacheStatus status) {

            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (statusListener != null) {
                statusListener.onStatusChange(key, status);
            }

        }

    };


    // Methods
    // -----------------------------------------------------------------------------------------------------------------------------------------

    private void saveCache (String filename) {
        // Saves the current map under the given name, which need not be currentFilename.
        startSave(filename, cache);
    }

    // A request for the name already loading is ignored. loadingFilename holds one name, so a new
    // load replaces the one tracked before.
    final void loadCache (String filename) {

        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.BelleLor.sansinternet.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(loadIntent);

            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }

        }

    }

    // Records in the private "AudioCacheService" preferences that a file is gone, as key
    // "notfound_" plus the name. For example "backup" gives "notfound_backup". apply writes in the
    // background.
    private static void markNotFound (Context context, String filename) {

        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) { return; }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) { return; }

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();

    }

    // Skips empty names, a null map and a second save of a name already being saved. The map is
    // registered under the name before the saver starts, so the registry holds the map being saved
    // under that name.
    private void startSave (String filename, AudioCacheMap cache) {

        if ((filename == null) || (filename.length() <= 0) || (cache == null) || filename.equals(savingFilename)) {
            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // Register the cache under its filename
        putCache(filename, cache);
        saveIntent.putExtra("com.BelleLor.sansinternet.extra.FILENAME", filename);

        savingFilename = filename;
        // Started as a foreground service, as the saver's start path requires.
        ContextCompat.startForegroundService(this, saveIntent);

    }

    // Makes the map registered under filename current. If none exists, an empty map (or, when
    // merging, the current one) is registered and a load is started, and the loaded data arrives
    // later through the LOADED broadcast.
    private void selectCache (String filename, boolean mergeCurrent) {

        // Look up cache
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {

            if (!mergeCurrent || (cache == null)) {
                cache = new AudioCacheMap(mapListener);
            }
            cache.statusListener = itemStatusListener;

            putCache(filename, cache);

            loadCache(filename);

        } else {

            newCache.deleteListener = mapListener;
            newCache.statusListener = itemStatusListener;

            if (mergeCurrent && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }

            cache = newCache;

        }

        currentFilename = filename;

    }

    // For example, a change at 5000 and a save at 4000 give true; a save at 6000 gives false.
    private boolean hasUnsavedChanges () {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged () {

        if (hasUnsavedChanges()) {
            startSave(currentFilename, cache);
        }

    }

    // Built once and reused. Callers change its content text and progress, so each build starts
    // from whatever the last caller set; startDownload resets the text to "". The channel id
    // matches the channel created in onCreate.
    private NotificationCompat.Builder getNotificationBuilder () {

        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;

    }

    final void broadcastCancelled (String filename) {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.FILENAME", filename));

    }

    final void broadcastDeleted (String from, String to) {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.FROM_URI", from)
                .putExtra("com.BelleLor.sansinternet.extra.TO_PATH", to));

    }

    final void broadcastDownloaded (String from, String to) {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.FROM_URI", from)
                .putExtra("com.BelleLor.sansinternet.extra.TO_PATH", to));

    }

    final void broadcastDownloading (String from, String to) {

        Intent intent = new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.FROM_URI", from)
                .putExtra("com.BelleLor.sansinternet.extra.TO_PATH", to);

        broadcastManager.sendBroadcast(intent);

    }

    // Unlike broadcastErrorMessage, it carries no ERROR_MESSAGE extra and sets FILE to "".
    final void broadcastError () {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.FILE", ""));

    }

    final void broadcastErrorMessage (String filename, String text) {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.ERROR_MESSAGE", text)
                .putExtra("com.BelleLor.sansinternet.extra.FILE", filename));

    }

    final void broadcastLoaded (String filename) {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.FILENAME", filename));

    }

    private void broadcastSaved (String filename) {

        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.FILENAME", filename));

    }

    // The status goes out as its enum name, so status must be non-null.
    private void broadcastStatusChange (String from, CacheItem.CacheStatus status) {

        Intent intent = new Intent()
                .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelleLor.sansinternet.extra.STATUS", status.name())
                .putExtra("com.BelleLor.sansinternet.extra.FILE", from);

        broadcastManager.sendBroadcast(intent);

    }

    // The set is created on first use; adding a key twice keeps one entry.
    private void markPending (String from) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(from);

    }

    final boolean isPending (String from) {
        return ((pendingDownloads != null) && (from != null) && pendingDownloads.contains(from));
    }


    // AudioCacheApi Methods
    // -----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final boolean download (String from) {
        // A plain download never skips the cached check and never autoplays.
        return startDownload(from, false, false, null);
    }

    @Override
    public final boolean deleteFromCache (final String from) {

        // Returns false with no map, an empty key, no network connection or an item not in cache.
        if ((cache == null) || (from == null) || (from.length() <= 0) || !NetworkState.isConnected() || !cache.isInCache(from)) {
            return false;
        }

        // With the file present, the delete runs asynchronously and true is returned before it
        // finishes. The callback then marks the item uncached and READY, or reports the failure.
        final String path = cache.getPath(from);
        if ((path != null) && (path.length() > 0)) {

            File file = new File(path);
            if (file.exists()) {

                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {


                    @Override
                    public void onDeleteComplete (boolean successful) {

                        if (successful) {

                            cache.setCached(from, false);
                            cache.setStatus(from, CacheItem.CacheStatus.READY);

                            broadcastDeleted(from, path);

                        } else {

                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));

                        }

                    }

                }).execute(path);

                return true;

            }

            // The file is already gone, so the item is reset at once. An empty path returns true
            // with no change.
            cache.setCached(from, false);
            cache.setStatus(from, CacheItem.CacheStatus.READY);

        }

        return true;

    }

    @Override
    public final CacheItem getCacheItem (String from) {

        if (cache != null) {
            return cache.getItem(from);
        }

        // Without a map, callers get CacheItem.empty() in place of null.
        return CacheItem.empty();

    }

    @Override
    public final boolean isTracked (String from) {

        if (cache != null) {
            return cache.isTracked(from);
        }

        return false;

    }

    @Override
    public final boolean isInCache (String from) {

        if (cache != null) {
            return cache.isInCache(from);
        }

        return false;

    }

    @Override
    public final String getCachePath (String from) {

        if (cache != null) {
            return cache.getPath(from);
        }

        return "";

    }

    @Override
    public final void setProgress (String from, int positionMs) {

        if (cache != null) {
            cache.setProgress(from, positionMs);
        }

    }

    @Override
    public final void setStatus (String from, CacheItem.CacheStatus status) {

        if (cache != null) {
            cache.setStatus(from, status);
        }

    }

    @Override
    public final void setCached (String from, boolean inCache) {

        if (cache != null) {
            cache.setCached(from, inCache);
        }

    }

    @Override
    public final void cancelDownload (String from) {

        if ((cache == null) || (from == null) || (from.length() <= 0)) {
            return;
        }

        // Only QUEUED or DOWNLOADING items can be cancelled. The downloader's CANCELLED broadcast
        // later sets the status and releases the count.
        CacheItem.CacheStatus status = cache.getStatus(from);
        if ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)) {
            return;
        }

        Intent cancelIntent = new Intent("com.BelleLor.sansinternet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", from);
        cancelIntent.putExtra("com.BelleLor.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.BelleLor.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(cancelIntent);

    }

    @Override
    public final void selectFile (String filename) {

        // filename must be non-null, since length() is called on it directly.
        if (filename.length() <= 0) {
            return;
        }

        if (cache != null) {

            // Disregard if no change
            if (filename.equals(currentFilename)){
                return;
            }

            // No file selected yet, so the current data moves over to the new file
            if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                selectCache(filename, true);
                return;
            }

            // Keep and save the current file's data before switching
            putCache(currentFilename, cache);
            saveCache(currentFilename);

        }

        // With no map at all, this creates a fresh one for filename and starts loading it.
        selectCache(filename, false);

    }

    @Override
    public final void mergeCache (String filename) {

        // filename must be non-null. A file marked not found, or the current file, is not loaded;
        // otherwise the loader runs in merge-and-delete mode and the loader receiver's merge path
        // finishes the work.
        if (filename.length() <= 0) {
            return;
        }

        boolean find = true;
        if (filename.length() > 0) {

            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                find = !preferences.getBoolean("notfound_" + filename, false);
            }

        }

        if (find && !filename.equals(currentFilename)) {

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.BelleLor.sansinternet.extra.FILENAME", filename);
            loadIntent.putExtra("com.BelleLor.sansinternet.extra.MERGE_AND_DELETE", true);

            startService(loadIntent);

        }

    }

    // Returns true when the key is already pending, already cached with its file present, or
    // queued. Returns false for an empty key, no map or no network connection.
    public final boolean startDownload (String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Disregard if already being downloaded
        if (isPending(from)) {
            return true;
        }

        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        // Counts the download and goes foreground before the checks below. The early returns
        // lower the count again, and stopForeground is called when it drops back to zero.
        activeDownloads++;

        // Uses the same notification id that progress updates refresh.
        startForeground(R.id.audio_download_notification, notification);

        if ((cache != null) && (from != null) && (from.length() > 0)) {

            // Already cached and the file is still there
            if (!overwrite && cache.isInCache(from)) {

                String path = cache.getPath(from);
                if (new File(path).exists()) {

                    cache.setStatus(from, CacheItem.CacheStatus.READY);

                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.BelleLor.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.BelleLor.sansinternet.extra.FROM_URI", from)
                            .putExtra("com.BelleLor.sansinternet.extra.TO_PATH", path));

                    if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
                    return true;

                }

            }

            if (NetworkState.isConnected()) {

                // QUEUED is set before the path is created, so cancelDownload can act from this
                // point on.
                cache.setStatus(from, CacheItem.CacheStatus.QUEUED);

                // Ensure cache storage directory exists (Does nothing if it already exists)
                new File(cache.getDirectory()).mkdirs();

                // The new path is stored in the map and read back from it for the downloader.
                String to = cache.createPath(from);
                cache.setPath(from, to);

                Intent downloadIntent =
                        new Intent(this, FileDownloader.class)
                                .putExtra("com.BelleLor.sansinternet.extra.FROM_URI", from)
                                .putExtra("com.BelleLor.sansinternet.extra.TO_PATH", cache.getPath(from))
                                .putExtra("com.BelleLor.sansinternet.extra.ACCEPT_HEADER", "audio/*")
                                .putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", autoplay)
                                .putExtra("com.BelleLor.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename)
                                .putExtra("com.BelleLor.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached check is skipped.
                downloadIntent.putExtra("com.BelleLor.sansinternet.extra.OVERWRITE", false);

                // An HTML response is refused as a download result.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.BelleLor.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadIntent);

                // The key is marked pending only after the downloader has started, so the
                // receivers lower the count for it later.
                markPending(from);

                return true;

            }

        }

        // Undoes the count taken above and leaves the foreground once the count reaches zero.
        if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
        return false;

    }


    // Service Methods
    // -----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind (Intent intent) {

        // Clients bind to reach the AudioCacheApi methods through the binder.
        return new ServiceBinder<>(this);

    }

    @Override
    public void onCreate () {

        super.onCreate();

        // Broadcasts and notification
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel is created only on API 26 and above. It is low importance, hidden on the
        // lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel audioCacheChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioCacheChannel);

        }

        // Data
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(mapListener);
        }

        // Register the listeners
        cache.statusListener = itemStatusListener;

        // Instantiate and register the downloader receiver
        if (downloaderReceiver == null) {

            IntentFilter broadcastFilter = new IntentFilter("com.BelleLor.sansinternet.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.BelleLor.sansinternet.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.BelleLor.sansinternet.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.BelleLor.sansinternet.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.BelleLor.sansinternet.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }

        }

        // Instantiate and register the save receiver
        if (saverReceiver == null) {

            IntentFilter broadcastFilter = new IntentFilter("com.BelleLor.sansinternet.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.BelleLor.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.BelleLor.sansinternet.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // Clearing the save and load names at registration means no earlier save or load
                // reply can match.
                savingFilename = "";

            }

        }

        // Instantiate and register the load receiver
        if (loaderReceiver == null) {

            IntentFilter broadcastFilter = new IntentFilter("com.BelleLor.sansinternet.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.BelleLor.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.BelleLor.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.BelleLor.sansinternet.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loadingFilename = "";

            }

        }

        // Instantiate and register the updater receiver
        if (updaterReceiver == null) {

            IntentFilter broadcastFilter = new IntentFilter("com.BelleLor.sansinternet.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.BelleLor.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.BelleLor.sansinternet.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }

        }

    }

    // The receivers are unregistered first so no reply reaches the service after its map is
    // cleared. saveIfChanged then hands unsaved data to the saver, and the listeners are detached
    // from the map.
    @Override
    public void onDestroy () {

        // Receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";

        }

        if (loaderReceiver != null) {

            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";

        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Data
        saveIfChanged();
        if (cache != null) {

            cache.statusListener = null;
            cache.deleteListener = null;

        }

        cache = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory () {

        super.onLowMemory();

    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // intent and its action must be non-null. START only brings the service up, and every path
        // returns START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.BelleLor.sansinternet.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.BelleLor.sansinternet.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
            // An empty name falls back to the current file. If that is empty too, startSave
            // ignores the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes.
            boolean changedOnly = intent.getBooleanExtra("com.BelleLor.sansinternet.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.BelleLor.sansinternet.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.BelleLor.sansinternet.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadCache ignores a name that is still empty.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            loadCache(filename);

        } else if (action.equals("com.BelleLor.sansinternet.AudioCache.action.SET_ITEM")) {

            // Nothing to do

        } else if (action.equals("com.BelleLor.sansinternet.AudioCache.action.DOWNLOAD")) {

            String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.BelleLor.sansinternet.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT");

            startDownload(from, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.BelleLor.sansinternet.AudioCache.action.DELETE")) {

            String from = intent.getStringExtra("com.BelleLor.sansinternet.extra.FROM_URI");
            deleteFromCache(from);

        }

        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

    }

    // Returning true makes the system call onRebind when a client binds again.
    @Override
    public boolean onUnbind (Intent intent) {

        return true;

    }


}
