/*
 * Runs playlist load, expand and save requests as a background intent service, one intent at a
 * time on its worker thread, and reports each outcome as a local broadcast. Every step writes its
 * status both to a volatile field and to private shared preferences, so other components can read
 * progress through the static getStatus helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field that the expand and save actions read, so an expand
 * needs a prior load or a setCurrentPlaylist call. A cancel intent is caught in onStartCommand,
 * off the worker thread, and flags the live loader and expander so the running request can notice
 * it.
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

public class Audio557262_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
	 * onStartCommand and onDestroy; volatile lets both threads see the latest loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance; a successful load or expand broadcast
	 * replaces it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only a cancel intent sets this, and nothing here clears it, so later load or expand requests
	 * handled by the same instance take the cancelled path.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status last written by setStatus; error broadcasts report its name and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
		
	/**
	 * Max age 0 turns off the age check in loadPlaylist; an intent without this extra would
	 * instead get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio557262_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Reads the value persisted by setStatus and returns UNKNOWN when the key is absent; valueOf
	 * throws IllegalArgumentException if the stored text matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistManagerSharedState = ctxWrapper.getSharedPreferences(SHARED_STATE_STUFF, Context.MODE_PRIVATE);
		
		if (playlistManagerSharedState != null)
		{
			String statusVal = PlaylistStatus.UNKNOWN.name();
	
			if (playlistManagerSharedState.contains(STATUS_KEY))
			{
				statusVal = playlistManagerSharedState.getString(STATUS_KEY, statusVal);
				status = PlaylistStatus.valueOf(statusVal);
			}
		}
					
		return status;
	}
	
	/**
	 * EXPANDING counts in both this check and isLoadingOrExpanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		boolean isSaving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		
		return isSaving;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		boolean isLoading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		
		return isLoading;
	}
	
	static boolean isExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
		
	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio557262_PlaylistManager()
	{
		super("Audio557262_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while the worker thread is still busy with an earlier request; the cancel intent
	 * still goes to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && (intent.getAction() != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistLoader != null)
			{
				// The loader is cancelled by setting its state field directly, while the expander
				// is cancelled through its own method.
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}
				
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while pending or running loads and expansions are
		// cancelled.
		final boolean isSaving = (status == PlaylistStatus.SAVING);
		
		if ((!isSaving) &&
		 	 (playlistLoader != null) &&
		 	 (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Each branch sets a starting status before the slow work, so callers polling getStatus see
	 * LOADING, EXPANDING or SAVING at once.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a load rejects playlists older than one day.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMs);
				
				// Checked after loadPlaylist returns; the expander check uses whatever expander an
				// earlier expand left in the field.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
								 (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}
				
				if (playlist != null)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					// A null playlist without cancellation is reported with the status
					// loadPlaylist set, for example STALE when the file is older than maxAgeMs.
					Intent failedIntent = new Intent();
					failedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);				
					failedIntent.addCategory(CATEGORY_DEFAULT);
					failedIntent.putExtra(EXTRA_STATUS, status.name());
					failedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(failedIntent);
				}			
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
			
				// A missing extra gives id 0, so an expand request must carry all four array ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean doSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				final String playlistId = (playlist != null) ? playlist.id : null;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
				else if (cancelled)
				{
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					final Resources res = getResources();
					
					if (res != null)
					{
						// The expander goes into the field before expand runs, so onStartCommand
						// can cancel it mid-run.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (playlistExpander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descrsResId);
							final String[] trackTypes = res.getStringArray(typesResId);

							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.author = playlist.author;
							playlistExpander.artwork = playlist.artwork;

							// The source playlist's metadata is copied first, then a new playlist
							// is built from the four parallel arrays.
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during expand is only seen here, after expand returns.
				if ((playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
				
				// Order matters: EXPANDED is set and AudioService is notified before the
				// broadcast, which also replaces currentPlaylist; an optional save then moves the
				// status on to SAVED or ERROR_SAVING.
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					
					if (doSave)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				savePlaylist(Audio557262_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the built playlist with status FRESH; otherwise returns null with status
	 * ERROR_LOADING, STALE or NOT_FOUND, or with LOADING still set when the load was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so age is measured from when the request started.
				final long preStart = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// A cancelled load keeps LOADING until the cancel path sets its status.
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Example: with maxAgeMs 86,400,000 and a timestamp 90,000,000 ms before preStart,
				// ageMs is 90,000,000, which exceeds the limit, so the result is STALE.
				final long ageMs = preStart - playlistLoader.timestamp;
				
				// A positive maxAgeMs rejects playlists older than that (or dated in the future).
				if ((maxAgeMs > 0) && (ageMs < 0 || ageMs > maxAgeMs))
				{
					setStatus(PlaylistStatus.STALE);
					
					return null;
				}
				
				playlist = playlistLoader.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told of the playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader that writes it to filename; while the status is SAVING,
	 * onDestroy leaves this loader alone.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null)
		{
			return;
		}
		
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent savedIntent = new Intent();
			savedIntent.setAction(ACTION_PLAYLIST_SAVED);				
			savedIntent.addCategory(CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(savedIntent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus called from elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{		
		this.status = status;
			
		SharedPreferences playlistManagerSharedState = getSharedPreferences(SHARED_STATE_STUFF, Context.MODE_PRIVATE);

		if (playlistManagerSharedState != null)
		{
			SharedPreferences.Editor editor = playlistManagerSharedState.edit();
		
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);				
		errorIntent.addCategory(CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);				
			loadedIntent.addCategory(CATEGORY_DEFAULT);
			// currentPlaylist changes here, before the broadcast is sent, so receivers that act on
			// it read the new playlist.
			Audio557262_PlaylistManager.currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(loadedIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent expandedIntent = new Intent();
			expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(CATEGORY_DEFAULT);
			Audio557262_PlaylistManager.currentPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(expandedIntent);
		}
	}

	/**
	 * Callers get this prefix through getActionPrefix to build broadcast filters for the actions
	 * below.
	 */
	private static final String ACTION_PREFIX = "com.BelleLor.sansinternet.Audio557262.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";	
	
	/**
	 * Extras use a different prefix from the actions.
	 */
	private static final String EXTRA_PREFIX = "com.BelleLor.sansinternet.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
	
	/**
	 * Preferences file and key shared by setStatus and getStatus.
	 */
	private static final String SHARED_STATE_STUFF = "com.BelleLor.sansinternet.Audio557262.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
}
