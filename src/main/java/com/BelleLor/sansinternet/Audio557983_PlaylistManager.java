/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request records its progress as a PlaylistStatus, both in a field and in SharedPreferences,
 * so other components can poll it through readStatus. Outcomes are announced as local broadcasts.
 * A successful load or expand stores its result in the static currentPlaylist, which later expand
 * and save requests work on, so a load must succeed before either of those can. Cancel requests
 * are taken in onStartCommand on the main thread, which sets volatile flags that the worker checks
 * after its long steps.
 */
package com.BelleLor.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio557983_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service: set only after a successful load or expand, and
     * read by the expand and save handlers.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Matched exactly in onHandleIntent; ACTION_LOAD equals getActionPrefix() + "action.LOAD",
     * which is how createLoadIntent builds it.
     */
    private static final String ACTION_LOAD = "com.BelleLor.sansinternet.Audio557983.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.BelleLor.sansinternet.Audio557983.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.BelleLor.sansinternet.Audio557983.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.BelleLor.sansinternet.Audio557983.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the action strings, so receivers must use these exact
     * constants.
     */
    private static final String EXTRA_FILENAME = "com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelleLor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.BelleLor.sansinternet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelleLor.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio557983_PlaylistManager() {
        super("Audio557983_PlaylistManager");
    }


    /**
     * Passing 0 as the max age disables the staleness check in loadPlaylist; an intent without
     * this extra would get the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio557983_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on staleness, a missing file, an I/O error or a cancelled or failed loader;
     * every path except the early cancelled return records a status first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        // A new loader is published in the volatile field before loading so that onStartCommand or
        // onDestroy can mark it cancelled while load() runs.
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // towards the playlist's age.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                // Make sure the loader wasn't cancelled or aborted.
                if (store.hasFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (store.isCancelled() || store.hasFailed())
                    return pl;

                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                // age exceeds the limit and the result is STALE; a timestamp later than now gives
                // a negative age and is also STALE.
                long age = now-store.timestamp;

                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        this.setStatus(PlaylistStatus.STALE);
                        pl = null;
                        return pl;
                    }
                }
                // FRESH is recorded and AudioService notified here, before onHandleIntent sets the
                // current playlist and sends PLAYLIST_LOADED.
                pl = store.buildPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);

            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                pl = null;

            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                pl = null;
            }
        }
        return pl;
    }

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;


    /**
     * Returns UNKNOWN when no status has been stored yet. A stored value must be an enum constant
     * name for valueOf to accept it, which setStatus ensures by writing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the action prefix without its trailing dot;
        // setStatus uses the same name.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.BelleLor.sansinternet.Audio557983.PlaylistManager.";
    }




    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // An empty or null filename or a null playlist skips saving and falls through to
        // ERROR_SAVING.
        if (pl != null && filename != null && !("").equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing store with a saving loader means onDestroy, which skips cancelling while
            // the status is SAVING, leaves this save running.
            store = new Playlist.PlaylistLoader(pl);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                // PLAYLIST_SAVED carries only the filename, not the playlist id.
                Intent i = new Intent();
                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException ioe) {
                // Fall back.
                ioe.printStackTrace();
            }
        }
        // Reached both for bad arguments and after an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The field is set first because broadcastError and the not-loaded broadcast read it right
     * after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress.
        if (this.status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning())
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself, so you should not call
     * {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 24 hours (86,400,000 ms) is treated as
                // stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // Make sure the loader wasn't cancelled.
                if (cancelled || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // On success the current playlist is replaced before PLAYLIST_LOADED is sent, so
                // receivers can read it through getCurrentPlaylist.
                if (pl != null) {
                    if (pl != null) {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(pl);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // Load failed--return the status object we just received.
                    Intent i = new Intent();
                    // The status sent here is the one loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier successful load or expand;
                // without one it ends as ERROR_EXPANDING with no ids.
                Playlist pl = currentPlaylist;
                Playlist expanded;
                String playlistId;
                int filesResID;
                int titlesResID;
                int descriptionsResID;
                int trackTypesResID;
                boolean saveAfterExpanding;
                String filename;
                if (pl != null) {
                    expanded = null;
                    playlistId = pl.id;

                    // The intent must carry all four array resource ids, because each one is
                    // passed to getStringArray below.
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag set still gives true, and
                    // savePlaylist then reports ERROR_SAVING; an empty filename or a missing flag
                    // gives false.
                    saveAfterExpanding = !("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, pl.id);
                        expanded = null;
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is kept in the volatile field so a cancel request
                            // can stop it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                // The expanded playlist keeps the current playlist's folder,
                                // source file, extension and source type.
                                this.expander.folder = pl.folder;
                                this.expander.sourceFile = pl.sourceFile;
                                this.expander.extension = pl.extension;
                                this.expander.sourceType = pl.sourceType;
                                expanded = this.expander
                                        .expand(files, titles, descriptions, trackTypes)

                                        .build();
                            }
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Checked after expand so that a cancel arriving during expansion wins over any
                // result.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // The order is status EXPANDED, then AudioService, then the current playlist
                // replaced and PLAYLIST_EXPANDED sent, then the optional save, which leaves the
                // status at SAVED or ERROR_SAVING.
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none exists, savePlaylist records
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would only see this intent
            // after the running request finished. The CANCEL intent is still passed to super and
            // reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Passing the intent to super queues it for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }



}
