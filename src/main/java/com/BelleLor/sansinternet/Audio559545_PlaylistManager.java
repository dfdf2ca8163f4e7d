/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread.
 * Progress is recorded as a status name in private shared preferences, and each outcome is
 * announced by a local broadcast. onHandleIntent picks the work by action: LOAD reads a file and
 * checks its age; EXPAND builds a larger playlist from string-array resources; SAVE writes the
 * current playlist. All three share the static loadedPlaylist, which LOAD and EXPAND replace and
 * SAVE reads. A CANCEL request is acted on in onStartCommand on the main thread, which flags the
 * running loader and expander so that the worker reports a cancelled status.
 */
package com.BelleLor.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio559545_PlaylistManager extends IntentService {
    /**
     * Local broadcasts reach only receivers in this app's process; it is set in onCreate, before
     * any request is handled.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current loader, replaced on each load or save, and reachable from onStartCommand and
     * onDestroy on the main thread so a load can be cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * The current expander, kept so onStartCommand and onDestroy can cancel an expansion running
     * on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance while the process lives; LOAD and EXPAND
     * replace it, and SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a CANCEL request on the main thread and read by the worker after each step.
     */
    private volatile boolean cancelled;

    public Audio559545_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio559545_PlaylistManager");
    }

    /**
     *  Builds an intent to load a playlist
     * @param context: The context in which the intent is used.
     * @param filename: The name of the file storing the playlist.
     * @return the load intent
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The action string equals getPrefix() + "action.LOAD", which is the string onHandleIntent
        // matches.
        Intent intent = new Intent("com.BelleLor.sansinternet.Audio559545.PlaylistManager.action.LOAD",
                null, context, Audio559545_PlaylistManager.class);
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", filename);
        // A value of zero turns off the age check in loadPlaylist, so loads started from this
        // intent never report STALE; the 24-hour default in onHandleIntent applies only when the
        // extra is absent.
        long maxAgeMillisecs = 0;
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        return intent;
    }

    /**
     * This returns null when the load is cancelled, has failed, is stale or cannot be read. In the
     * cancelled case the status is left as LOADING, and the caller decides whether it was a
     * cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The result is null when the loader is cancelled or has failed, when the content is too
        // old, or when the file is missing or unreadable. The time is taken before reading, so the
        // time spent reading does not count towards the content's age.
        storage = new Playlist.PlaylistLoader();
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        if (storage != null) {
            try {
                long timeNow = System.currentTimeMillis();
                storage.load(Audio559545_PlaylistManager.this, filename);
                // Failure is reported as ERROR_LOADING; a cancel leaves the LOADING status that
                // onHandleIntent set, so that the caller can detect the cancel.
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Worked example: with a maximum of 86,400,000 ms and content stamped 90,000,000
                // ms before timeNow, the age exceeds the maximum and the result is STALE. A
                // negative age, meaning a timestamp later than now, also counts as stale.
                long ageOfContent = timeNow - storage.timestamp;
                if (maxAgeMillisecs > 0) {
                    if (ageOfContent < 0 || ageOfContent > maxAgeMillisecs) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return null;
                    }
                }
                playlist = storage.buildPlaylist(Audio559545_PlaylistManager.this);
                status = PlaylistStatus.FRESH;
                setStatus(status);
                // The audio service learns of the new playlist before the caller broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Other components call this to read the status that setStatus last committed; the result is
     * UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                cw.getSharedPreferences("com.BelleLor.sansinternet.Audio559545.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                String sName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(sName);
            }
        }
        return s;
    }

    /**
     * Each action and broadcast name is this prefix followed by a suffix such as "action.SAVE" or
     * "broadcast.ERROR".
     */
    public static String getPrefix() {
        return "com.BelleLor.sansinternet.Audio559545.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist p) {
        Audio559545_PlaylistManager.loadedPlaylist = p;
    }

    /**
     * The save proceeds only when the playlist is non-null and the filename is non-null and
     * non-empty. A rejected input or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    // While the status is SAVING, onDestroy does not mark the loader cancelled, so
                    // a write in progress runs to completion.
                    setStatus(PlaylistStatus.SAVING);
                    storage = new Playlist.PlaylistLoader(playlist);
                    if (storage == null) {
                        return;
                    }
                    try {
                        storage.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent intentToFire = new Intent();
                        intentToFire.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                        intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
                        intentToFire.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(intentToFire);
                        // The early return keeps a successful save from reaching the error path
                        // below.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so that readStatus, isLoading and the related methods see the
     * new value as soon as this returns; the blocking write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.BelleLor.sansinternet.Audio559545.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent intentToFire = new Intent();
        intentToFire.setAction(Audio559545_PlaylistManager.getPrefix() + "broadcast.ERROR");
        intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart the causes of an error, such as
        // CANCELLED_LOADING, ERROR_SAVING or ERROR_EXPANDING.
        intentToFire.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intentToFire.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentToFire.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intentToFire);
    }

    static Playlist getLoadedPlaylist() {
        return Audio559545_PlaylistManager.loadedPlaylist;
    }

    /**
     * An expansion counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = Audio559545_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as saving here, as well as in isLoading.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = Audio559545_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio559545_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when it is pending or running and no save is under
        // way.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first, so a load that is cancelled inside loadPlaylist still has
            // this status when the checks below run.
            if ((Audio559545_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when
                // the intent carries no max-age extra.
                final long maxAgeMilliSecs = intent.getLongExtra("com.BelleLor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Any one of three signals counts as a cancel: the flag set by onStartCommand, a
                // loader marked cancelled, or an expander that has been cancelled.
                if (cancelled || (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result here is a stale, missing or unreadable file; the STATUS extra
                // carries which of these (STALE, NOT_FOUND or ERROR_LOADING) as set by
                // loadPlaylist.
                if (playlist == null) {
                    Intent intentToFire = new Intent();
                    intentToFire.setAction(Audio559545_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToFire.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
                    intentToFire.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intentToFire);
                } else {
                    // Broadcast result
                    if (playlist != null) {
                        Intent intentToFire = new Intent();
                        intentToFire.setAction(Audio559545_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                        intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so receivers that
                        // call getLoadedPlaylist get the new playlist.
                        Audio559545_PlaylistManager.loadedPlaylist = playlist;
                        intentToFire.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", filename);
                        intentToFire.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(intentToFire);
                    }
                }
                return;
            }
            if ((Audio559545_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expansion; without
                // one, the code skips to ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = Audio559545_PlaylistManager.loadedPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    // The id is captured before expansion, so error broadcasts always carry a
                    // playlist id, even when expansion produces nothing.
                    String expandedPlaylistId = playlist.id;
                    // Each extra is a resource id for a string array; when an extra is missing, 0
                    // is passed to getStringArray.
                    int filesRes = intent.getIntExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra("com.BelleLor.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME");
                    // This test rejects an empty filename but not a null one; in that case
                    // savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.BelleLor.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander keeps the source playlist's id and name, and the
                            // metadata below is copied over, so that the expanded playlist keeps
                            // its identity.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL that arrives during expand() is detected here, after the expander
                    // has returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentToFire = new Intent();
                            intentToFire.setAction(Audio559545_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so that a later SAVE
                            // or EXPAND works on it.
                            Audio559545_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            intentToFire.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(intentToFire);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ((Audio559545_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME");
                // Null or empty input is handled inside savePlaylist, which reports ERROR_SAVING.
                Playlist playlist = Audio559545_PlaylistManager.loadedPlaylist;
                savePlaylist(playlist, filename);
                return;
            }
            if ((Audio559545_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
                // Don't do anything here -- handle the cancel in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as a request arrives, before IntentService queues
        // the request for the worker, so a cancel can take effect while the worker is busy.
        boolean isCancel = (intent != null
                && (Audio559545_PlaylistManager.getPrefix() + "action.CANCEL").equals(intent.getAction()));
        if (isCancel) {
            this.cancelled = true;
            if (this.storage != null) {
                // The loader's state is set directly, so its isCancelled() is true when the worker
                // checks it after load returns.
                this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service triggers onDestroy, which also cancels any loader or expander
            // that is still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
