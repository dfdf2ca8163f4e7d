/*
 * Runs playlist jobs one at a time on a background worker thread. LOAD reads a playlist file and
 * rejects it if it is too old. EXPAND builds a larger playlist from four string-array resources,
 * and SAVE writes the current playlist to a file. Results go out as local broadcasts carrying a
 * file name, a playlist id or a status. The static currentPlaylist is the shared state: LOAD and
 * EXPAND replace it and EXPAND and SAVE read it, so a load normally comes first. Each step also
 * persists its status so other components can query it, and CANCEL is caught on the main thread
 * before queuing.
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

public class Audio557952_PlaylistManager extends IntentService
{
    /**
     * Common prefix for the action strings and the broadcast actions; the extra keys below use a
     * separate prefix without the Audio557952 segment.
     */
    public static final String ACTION = "com.BelleLor.sansinternet.Audio557952.PlaylistManager.";
    public static final String LOAD_ACTION =ACTION + "action.LOAD";
    public static final String EXPAND_ACTION = ACTION + "action.EXPAND";
    public static final String SAVE_ACTION = ACTION + "action.SAVE";
    public static final String CANCEL_ACTION = ACTION + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION + "broadcast.";
    public static final String ERROR_BROADCAST =   BROADCAST_PREFIX + "ERROR";
    public static final String PLAYLIST_LOADED =   BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =   BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED =   BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED =   BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.BelleLor.sansinternet.PlaylistManager.";
    /**
     * Keys for intent extras, shared by incoming commands and outgoing broadcasts; FILENAME and
     * PLAYLIST_ID appear in both directions.
     */
    public static final String FILENAME =       EXTRA_PREFIX + "extra.FILENAME";
    public static final String PLAYLIST_ID =       EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String MAX_AGE_MILLISECS    =       EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING =       EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS                 =       EXTRA_PREFIX + "extra.STATUS";
    public static final String FILES_RES_ID                 =       EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID                 =       EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID                 =       EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID                 =       EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Shared-preferences file holding the last status under PREF_STATUS, so the status outlives
     * this service instance and can be read without a reference to it.
     */
    private static final String PLAYLIST_PREFS = "com.BelleLor.sansinternet.Audio557952.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread in onHandleIntent, hence volatile. Nothing here resets cancelled, so once set
     * it holds for every later intent handled by the same instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status      =   PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; LOAD
     * and EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns UNKNOWN when the preference file or key is absent. The stored string must be a
     * PlaylistStatus constant name as written by setStatus, since valueOf rejects anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS,Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Creates an intent that loads the given playlist file, whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio557952_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // 0 turns off the staleness test in loadPlaylist, which applies only when the limit is
        // positive.
        intent.putExtra(MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    public Audio557952_PlaylistManager() {
        super("Audio557952_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // savePlaylist also keeps its writer in loader, so while SAVING the loader is left alone
        // and a save in progress is not marked cancelled; a running or pending load is flagged by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, whereas onHandleIntent takes queued intents
     * one by one on the worker thread; catching CANCEL here lets it reach a job already running
     * instead of waiting behind it. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels whatever is still running
                // or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // loading a playlist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // When the extra is absent the limit is 24 hours, 24 × 3,600,000 = 86,400,000 ms;
                // newLoadIntent always passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 3600*1000L*24);
                Playlist playlist = null;
                // A null or empty name skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A result counts only if neither this service nor the loader or expander was
                    // cancelled in the meantime; otherwise it is dropped and CANCELLED_LOADING is
                    // reported.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // broadcastPlaylist also makes the loaded playlist the shared
                            // currentPlaylist.
                            Audio557952_PlaylistManager.this.broadcastPlaylist(playlist, filename);
                        }
                        else
                        {
                            // Reached for a missing, stale or unreadable file; STATUS carries the
                            // cause set by loadPlaylist, such as NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            Intent dataBroadcast = new Intent();
                            dataBroadcast.setAction(PLAYLIST_NOT_LOADED);
                            dataBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            dataBroadcast.putExtra(STATUS, status.name());
                            dataBroadcast.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(dataBroadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                // expanding a playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist, normally set by an earlier LOAD;
                // without one it fails with ERROR_EXPANDING and no id.
                Playlist playlist = Audio557952_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                String prevID = null;
                if (playlist != null)
                {
                    prevID = playlist.id;
                    // Each of the four IDs must name a string-array resource read by
                    // getStringArray below; the default 0 names none.
                    int urlsResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the name is not empty; savePlaylist still
                    // reports ERROR_SAVING if the name is null.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the job at once, reporting the
                    // old playlist id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander is created with the current playlist's id and name, and
                            // its description, category, author and version are copied over before
                            // expand and build run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] urls = res.getStringArray(urlsResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.expand(urls,titles, descs,trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a result is discarded after a cancel even
                    // when it is non-null.
                    if (expander != null && expander.isCancelled())
                    {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent dataBroadcast = new Intent();
                        dataBroadcast.setAction(PLAYLIST_EXPANDED);
                        dataBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so a receiver calling
                        // getCurrentPlaylist already sees the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        dataBroadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(dataBroadcast);
                        // The save runs after the broadcast and moves the status through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        // error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevID);
                    }
                }
                else
                {
                    // no playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // saving a playlist
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audio557952_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the built playlist only when the load succeeds and passes the age test. Every other
     * outcome returns null, with the cause left in status, except a cancelled load, which leaves
     * the status as it was. The new loader goes into the field so cancel requests can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist rtrn = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                // now is taken before the load, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    rtrn = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // how old is the playlist? - if more than maxage milisecs old then dont load it
                    long age = now - loader.timestamp;
                    // Example: with a limit of 3,600,000 ms and a timestamp two hours old, age is
                    // 7,200,000, which exceeds the limit, so the result is STALE. A timestamp
                    // later than now gives a negative age and is also STALE. A limit of 0 or less
                    // accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        rtrn = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        rtrn = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(rtrn);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler, listed
                // first, separates a missing file (NOT_FOUND) from other read errors
                // (ERROR_LOADING).
                rtrn = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                rtrn = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rtrn;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it, then broadcasts PLAYLIST_SAVED
     * with the file name. A null playlist, a null or empty name, or an IOException each end in
     * ERROR_SAVING and an error broadcast carrying the name.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename))
            error = true;
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            else
            {
                try {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent dataBroadcast = new Intent();
                    dataBroadcast.setAction(PLAYLIST_SAVED);
                    dataBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    dataBroadcast.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(dataBroadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Does nothing for null; otherwise it sets the shared playlist before announcing its id and
     * file name.
     */
    private void broadcastPlaylist(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent dataBroadcast = new Intent();
            dataBroadcast.setAction(PLAYLIST_LOADED);
            dataBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            dataBroadcast.putExtra(FILENAME, filename);
            dataBroadcast.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(dataBroadcast);
        }
    }

    /**
     * The static status helpers read the persisted value, so they work from any component with a
     * ContextWrapper, not only from this service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Updates the in-memory status and persists its name; commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS,Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_STATUS, s.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * STATUS is taken from the current status field, so callers set the status before calling
     * this; the file name and playlist id are attached only when non-null.
     */
    private void broadcastError(final String fileAttempted, final String prevPlaylistId)
    {
        Intent dataBroadcast = new Intent();
        dataBroadcast.setAction(ERROR_BROADCAST);
        dataBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        dataBroadcast.putExtra(STATUS, status.name());
        if (fileAttempted != null)
            dataBroadcast.putExtra(FILENAME, fileAttempted);
        if (prevPlaylistId != null)
            dataBroadcast.putExtra(PLAYLIST_ID, prevPlaylistId);
        broadcastManager.sendBroadcast(dataBroadcast);
    }

    /**
     * Same value as ACTION, the prefix of every action and broadcast string here.
     */
    public static String getActionPrefix()
    {
        return ACTION;
    }
}
