/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist with tracks from string-array resources, and saves a playlist to a file,
 * reporting each outcome as a local broadcast. The current playlist lives in a static field, so a
 * load or an expand feeds later expand and save requests and other classes can read or replace it.
 * Every step records a PlaylistStatus in a volatile field and in shared preferences, which
 * readStatus and the isX helpers read back. Cancellation arrives through onStartCommand on the
 * main thread and flags the loader or expander that the worker thread is using.
 */
package com.BelleLor.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio557978_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.BelleLor.sansinternet.Audio557978.";
	/** The prefix for this service's action names. */
	public static String getActionPrefix() {return PACKAGE_PREFIX + "PlaylistManager.";}
	
	/**
	 * Shared by all instances and callers. A successful load or expand replaces it, and
	 * ACTION_EXPAND and ACTION_SAVE read it, so an expand needs a load or a setLoadedPlaylist call
	 * first.
	 */
	private static Playlist loadedPlaylist;
	private static final String STATUS_STORE_NAME = PACKAGE_PREFIX + "PlaylistManager";
	private static final String STATUS_VALUE_NAME = "STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * ACTION_CANCEL sets this flag and this class never clears it, so later load and expand calls
	 * on the same instance report a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio557978_PlaylistManager() {super(Audio557978_PlaylistManager.class.getSimpleName());}

	@Override public void onCreate() {super.onCreate(); broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);}

	/**
	 * While the status is SAVING the loader is left alone, because savePlaylist reuses the loader
	 * field and a save in progress should not be marked cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * The intent reaches this method before it is queued, so a cancel flags the running work at
	 * once instead of waiting behind it. The cancel intent is still queued through super, and
	 * onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && (Audio557978_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) 
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			
			if (expander != null) 
				expander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** Loads the playlist file named by {@link #EXTRA_FILENAME}.
	 * <p>Answers with {@link broadcast#LOADED}, {@link broadcast#NOT_LOADED} or {@link broadcast#ERROR}.</p> */
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";
	
	/** The name of the playlist file to load or save.
	 * <p>Type: String</p> */
	public static final String EXTRA_FILENAME = "com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME";
	
	/** If true, {@link #ACTION_EXPAND} saves the expanded playlist under {@link #EXTRA_FILENAME}.
	 * <p>Type: boolean</p> */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelleLor.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** The maximum age of a playlist file that is still loaded; zero or less accepts any age.
	 * <p>Type: long</p> */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.BelleLor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Expands the loaded playlist with the tracks given by the resource arrays.
	 * <p>Answers with {@link broadcast#EXPANDED} or {@link broadcast#ERROR}.</p> */
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";
	
	/** The resource ID of a string array of track files. */
	public static final String EXTRA_FILES_RES_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.FILES_RES_ID";
	
	/** The resource ID of a string array of track titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
	
	/** The resource ID of a string array of track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** The resource ID of a string array of track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Cancels the running load or expansion and stops the service. */
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "PlaylistManager.action.CANCEL";
	
	/** Saves the loaded playlist under {@link #EXTRA_FILENAME}.
	 * <p>Answers with {@link broadcast#SAVED} or {@link broadcast#ERROR}.</p> */
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";
	
	/** Broadcasts sent by this service and their extras. */
	public static final class broadcast {private broadcast() {}
		
		/** Sent when a playlist was loaded from a file. */
		public static final String LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
		
		/** Sent when a playlist file could not be loaded. */
		public static final String NOT_LOADED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		
		/** Sent when the playlist was expanded. */
		public static final String EXPANDED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		
		/** Sent when the playlist was saved. */
		public static final String SAVED = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
		
		/** Sent in case of an error or a cancellation. */
		public static final String ERROR = PACKAGE_PREFIX + "PlaylistManager.broadcast.ERROR";
		
		/** The name of the service's {@link PlaylistStatus}.
		 * <p>Type: String</p> */
		public static final String EXTRA_STATUS = "com.BelleLor.sansinternet.PlaylistManager.extra.STATUS";
		
		/** The identifier of the playlist.
		 * <p>Type: String</p> */
		public static final String EXTRA_PLAYLIST_ID = "com.BelleLor.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
				handleActionLoad(intent);
			else if (ACTION_EXPAND.equals(action)) 
				handleActionExpand(intent);
			else if (ACTION_SAVE.equals(action)) 
				handleActionSave(intent);
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void handleActionLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// If the extra is absent, files up to one day old are accepted.
		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
		// A load counts as cancelled if the flag is set or either helper reports cancellation. The
		// expander may still be left over from an earlier expand on this instance.
		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
			if (loadedPlaylist != null) { // success
				if (loadedPlaylist != null) { // fire broadcast
					Intent playlistLoaded = new Intent(); 
					playlistLoaded.setAction(broadcast.LOADED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on success, and before the broadcast,
					// so receivers calling getLoadedPlaylist get the new one.
					Audio557978_PlaylistManager.loadedPlaylist = loadedPlaylist;
					playlistLoaded.putExtra(EXTRA_FILENAME, filename);
					playlistLoaded.putExtra(broadcast.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(playlistLoaded);
				}
			} else { // fire failure broadcast
				Intent playlistNotLoaded = new Intent(); 
				playlistNotLoaded.setAction(broadcast.NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is the one loadPlaylist left behind, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				playlistNotLoaded.putExtra(broadcast.EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoaded);
			}
		} else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null on failure, on cancellation or when the file is too old. The file's timestamp
	 * is compared with the time the load started. For example, with maxAge 86,400,000 and a
	 * timestamp 90,000,000 ms before the start, the difference exceeds maxAge and the result is
	 * STALE. A timestamp later than the start is also STALE. A maxAge of zero or less skips the
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			final long dateStarted = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// On a cancellation the status stays LOADING here, and handleActionLoad then sets
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			
			final long deltaTime = dateStarted - loader.timestamp;
			if (maxAge > 0 && (deltaTime < 0 || deltaTime > maxAge)) {
			    setStatus(PlaylistStatus.STALE);
			    return null;
			}
			// Stream successfully opened
			playlist = loader.buildPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before handleActionLoad stores it statically
			// and broadcasts LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} 
		catch (FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);} 
		catch (IOException e) {
			e.printStackTrace(); 
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void handleActionExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist protoPlaylist = getLoadedPlaylist();
		if (protoPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		String playlistID = protoPlaylist.id;
		
		Playlist expandedPlaylist = null;
		// Absent IDs default to 0. All four must name string arrays, because getStringArray is
		// called on each of them.
		final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		
		// A null filename passes this test, and savePlaylist later rejects it with ERROR_SAVING.
		boolean saveAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, protoPlaylist.id);
			return;
		} else {
			final Resources res = getResources();
			if (res != null) {
				expander = new Playlist.PlaylistExpander(protoPlaylist.id, protoPlaylist.name);
				if (expander != null) {
					final String[] files = res.getStringArray(filesResID);
					final String[] titles = res.getStringArray(titlesResID);
					final String[] descriptions = res.getStringArray(descriptionsResID);
					final String[] trackTypes = res.getStringArray(trackTypesResID);
					
					// The id and name go to the constructor. The other metadata is copied from the
					// loaded playlist, so only the tracks come from the resources.
					expander.artist = protoPlaylist.artist;
					expander.genre = protoPlaylist.genre;
					expander.album = protoPlaylist.album;
					expander.year = protoPlaylist.year;
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		// The expander may have been cancelled from the main thread during expand. That case
		// reports a cancellation even if a playlist was built.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistID);
			return;
		}
		
		// Order on success: status EXPANDED, AudioService notified, static playlist replaced,
		// EXPANDED broadcast, then the optional save, which sends its own SAVED or ERROR broadcast
		// and moves the status on.
		if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) { // fire broadcast
				Intent playlistExpanded = new Intent(); 
				playlistExpanded.setAction(broadcast.EXPANDED);
				playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				Audio557978_PlaylistManager.loadedPlaylist = expandedPlaylist;
				playlistExpanded.putExtra(broadcast.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(playlistExpanded);
			}
			if (saveAfterExpanding) 
				savePlaylist(expandedPlaylist, filename);
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistID);
		}
	}

	/**
	 * Saves whatever playlist is held statically. With none loaded, the save ends in ERROR_SAVING.
	 */
	private void handleActionSave(Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		Playlist playlist = getLoadedPlaylist(); 
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(playlist, filename);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again here because the expand path calls this method directly. onDestroy depends on
		// SAVING to leave this save's loader uncancelled.
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving, and it wraps the playlist that is written out.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(Audio557978_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSaved = new Intent(); 
			playlistSaved.setAction(broadcast.SAVED);
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSaved);
		}
		catch (IOException e) { 
			e.printStackTrace(); 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    static Intent createLoadIntent(Context context, String filename) {
    	Intent intentLoadPlaylist = new Intent(ACTION_LOAD, null, context, Audio557978_PlaylistManager.class);
		intentLoadPlaylist.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts a file of any age.
		intentLoadPlaylist.putExtra(Audio557978_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intentLoadPlaylist;
    }

    /**
     * Reads what setStatus stored and falls back to UNKNOWN if nothing was written. The stored
     * name must match a PlaylistStatus constant, because valueOf rejects any other name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusStore = context.getSharedPreferences(STATUS_STORE_NAME, MODE_PRIVATE);
		if (statusStore != null && statusStore.contains(STATUS_VALUE_NAME)) 
			status = PlaylistStatus.valueOf(statusStore.getString(STATUS_VALUE_NAME, PlaylistStatus.UNKNOWN.name()));
		return status;
    }

	/**
	 * Updates the field used in broadcasts and persists the name with commit, which writes
	 * synchronously so a readStatus call made right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusStore = getSharedPreferences(STATUS_STORE_NAME, MODE_PRIVATE);
		if (statusStore != null) {
			SharedPreferences.Editor editor = statusStore.edit();
			if (editor != null) {
				editor.putString(STATUS_VALUE_NAME, status.name());
				editor.commit();
			}
		}
	}
	
    /**
     * Returns true during EXPANDING as well as SAVING. SAVED, for example, gives false.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
    /**
     * Returns true during EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	 * The broadcast carries the current status field, so callers call setStatus before calling
	 * this method. The filename and playlist ID extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent error = new Intent(); 
		error.setAction(broadcast.ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(broadcast.EXTRA_STATUS, status.name());
		
		if (filename != null) 
			error.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistID != null) 
			error.putExtra(broadcast.EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(error);
	}
	
	/**
	 * Lets other code install a playlist that ACTION_EXPAND and ACTION_SAVE will then use.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {Audio557978_PlaylistManager.loadedPlaylist = loadedPlaylist;}
	
	static Playlist getLoadedPlaylist() {return loadedPlaylist;}
	
}
