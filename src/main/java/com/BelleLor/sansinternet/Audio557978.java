/*
 * Shows one fixed playlist of audio tracks with a transport bar, and plays them through a bound
 * player service while a second bound cache service keeps download records in step with the files
 * on disk. The playlist is either built at once from resource arrays or obtained from a playlist
 * manager service, which receives and returns playlists through static accessors and reports
 * results by local broadcasts. The playlist field is shared with the player: playTrack, onClick,
 * the player connection and the manager broadcasts hand it over or adopt the player's own
 * instance. Services are bound and receivers registered in onStart and released in onStop, and
 * most transport-bar refreshes go through bindPlayerUi. A context menu per row opens a track info
 * dialog, sets a ringtone, notification or alarm sound after a chain of permission checks, shares
 * the track, or runs cache and player actions.
 */
package com.BelleLor.sansinternet;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio557978 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    
	/**
	 * Background pass over the playlist that brings the cache service's records in line with the
	 * files that exist and with what the player is doing. It returns a Boolean that tells
	 * onPostExecute whether the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask
    {
    	/**
    	 * Must be set before execute(); cacheConnection sets it right after construction, and
    	 * every step of the pass reads the playlist and both services through it.
    	 */
    	Audio557978 activity;
    	
    	/**
    	 * Nothing to release on cancel; AsyncTask calls this instead of onPostExecute once
    	 * cancel() has been called, so the list is not redrawn.
    	 */
    	@Override
    	protected final void onCancelled()
    	{
	    }
	    
	    // Do the long-running work in here
	    @Override
	    protected final Object doInBackground(Object[] args)
	    {
            // Becomes true whenever a record's cached flag or status is changed, which is the only
            // case in which the list is redrawn.
            Boolean updated = false;
	    	
	    	// Without a playlist or a connected cache service the pass changes nothing and returns
	    	// false.
	    	if (activity.playlist != null && activity.audioCacheService != null)
	        {
	        	String url;
	        	
	        	// Storage and network state are sampled once for the whole pass, not once per item.
	        	boolean storageWritable = NetworkState.isAutoCacheAllowed();
	        	boolean online = NetworkState.isDownloadAllowed();
	        	
	        	// With a player connected the loop also corrects playing, streaming, paused and
	        	// stopped marks; the else branch below, used while no player is connected, only
	        	// checks files.
	        	if (activity.audioService != null)
	        	{
	        		boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	        		
	        		// isCurrentItem is read only together with playingCurrentPlaylist below, so
	        		// the item chosen here matters only when this activity's playlist is the one
	        		// the player holds.
	        		AudioItem currentItem = null;
	        		
	        		if (playingCurrentPlaylist)
	        		{
	        			currentItem = activity.audioService.getCurrentItem();
	        		}
	        		else
	        		{
	        			currentItem = AudioItem.empty();
	        		}

		        	int count = activity.playlist.size();
		        		
		        	// isCancelled() is tested before each item, so the cancel(true) in onStop ends
		        	// the pass between two items rather than after the whole list.
		        	for (int i = 0; i < count && !isCancelled(); i++)
		        	{
	        			AudioItem item = activity.playlist.getItem(i);
	        			
	        			if (item != null)
			        	{
				        	boolean exists = false;
				        	
				        	url = item.url;
				        		
				        	boolean isCurrentItem = item.isSameItem(currentItem);
		            			
				        	// Only URLs the cache service tracks get their records checked;
				        	// untracked ones go straight to the player-status step below.
				        	if (activity.audioCacheService.isTracked(url))
			        		{
				        		CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
				        		
				        		// A record marked cached stays cached only if it has a non-empty
				        		// path and the file at getCachePath(path) exists.
				        		if (cacheItem.cached)
				        		{
				        			// Existence is checked only while cache storage is writable. Otherwise exists stays
				        			// false, so every entry marked cached is cleared below.
				        			if (storageWritable)
				        			{
				        				exists = (activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists());
				        			}

				        			if (!exists)
					        		{
				        				activity.audioCacheService.setCached(url, false);
				        				updated = true;
					        		}
				        		}
				        		else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
				        		{
				        			// A finished download is settled here: an existing file turns
				        			// it into a cached entry, a missing one resets its status to
				        			// NONE, and both outcomes count as a change.
				        			if (storageWritable)
				        			{
				        				exists = (activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists());
				        			}
				        			
				        			if (exists)
				        			{
				        				activity.audioCacheService.setCached(url, true);
				        			}
				        			else
				        			{
				        				activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
				        			}
				        			
				        			updated = true;
				        		}
			        			
				        		// The status then decides two follow-ups: a QUEUED item starts
				        		// downloading when downloads are allowed, unless it is not
				        		// cacheable or is a live stream; a PLAYING or STREAMING mark on
				        		// any item other than the one now playing from this playlist
				        		// becomes STOPPED.
				        		CacheItem.CacheStatus cacheState = cacheItem.status;
			        				
				        		if (online && cacheState == CacheItem.CacheStatus.QUEUED)
			        			{
				        			if (item.isCacheable() && !item.type.isLiveStream())
				        			{
				        				activity.audioCacheService.download(item.url);
				        			}
			        			}
				        		else if ((cacheState == CacheItem.CacheStatus.PLAYING || cacheState == CacheItem.CacheStatus.STREAMING) && (!playingCurrentPlaylist || !isCurrentItem))
				        		{
				        			activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
				        			updated = true;
				        		}
			        		}
			        			
				        	// The item the player holds gets its live status last: STREAMING or
				        	// PLAYING while playing, PAUSED while paused, and any other player
				        	// state leaves the record alone. This step runs whether or not the URL
				        	// is tracked.
				        	if (playingCurrentPlaylist)
		            		{
				        	if (isCurrentItem)
				        	{
				        		if (activity.audioService.isPlaying())
				        		{
				        			if (activity.audioService.isStreaming())
				        			{
				        				activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
				        			}
				        			else
				        			{
				        				activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
				        			}
				        			
				        			updated = true;
			        			}
				        		else if (activity.audioService.isPaused())
			        				{
			        					activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
					        			updated = true;
			        				}
				        		}
				        	}
				        }
		        	}
	        	}
			else
			{
			// No player connected: the same file checks run, but no playing, paused or stopped
			// status is touched.
			int count = activity.playlist.size();
				
			for (int i = 0; i < count && !isCancelled(); i++)
			{
			AudioItem item = activity.playlist.getItem(i);
	        			
				if (item != null)
				{
					boolean exists = false;
				            	
					url = item.url;
				            		
					if (activity.audioCacheService.isTracked(url))
				    {
					CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
				        		
				        		if (cacheItem.cached)
				        		{
				        			if (storageWritable)
				        			{
				        				exists = (activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists());
				        			}

				        			if (!exists)
					        		{
				        				activity.audioCacheService.setCached(url, false);
				        				updated = true;
					        		}
				        		}
				        		else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
				        		{
				        			if (storageWritable)
				        			{
				        				exists = (activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists());
				        			}
				        			
				        			if (exists)
				        			{
				        				activity.audioCacheService.setCached(url, true);
				        			}
				        			else
				        			{
				        				activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
				        			}
				        			
				        			updated = true;
				        		}
			        		}
			        	}
		        	}
	        	}
	        }
	        
	    	// The flag reaches onPostExecute on the main thread.
	    	return new Boolean(updated);
	    }
	        	    
	    @Override
	    protected final void onPostExecute(Object arg)
	    {
	        Boolean updated = (Boolean)arg;
	        
	    	// On a change the whole adapter is told to rebind; recyclerView or its adapter may
	    	// still be missing if the list was never filled.
	    	if (!isCancelled())
	    	{
	    		if (updated)
	    		{
	            	if (activity.recyclerView != null)
	            	{
			            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			            
			            if (adapter != null)
			            {
			            	adapter.notifyDataSetChanged();
			            }
	            	}
		        }
	    	}
	    }
    }

    /**
     * Builds the text shared for a track and wraps it in the listening_to string. With a title,
     * any non-empty artist, album and year follow in brackets, comma separated: title "Intro",
     * artist "", album "Live", year "2001" gives "Intro (Live, 2001)", and artist "Ann" alone
     * gives "Intro (Ann)". A shareable item adds its URL after a space; without a title only the
     * URL is used, and a null item leaves the text empty before wrapping.
     */
    private String describeItem(AudioItem item)
	{
		String desc = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				
				if (showArtist || showAlbum || showYear)
				{
					desc = title + " (";
					
					if (showArtist)
					{
						desc += artist;
						
						if (showAlbum)
						{
							desc += ", " + album;
						}
						
						if (showYear)
						{
							desc += ", " + year;
						}
					}
					else
					{
						if (showAlbum)
						{
							desc += album;
							
							if (showYear)
							{
								desc += ", " + year;
							}
						}
						else if (showYear)
						{
							desc += year;
						}
					}
					
					desc += ")";
				}
				else
				{
					desc = title;
				}
				
				if (item.isShareable())
				{
					if (desc.length() > 0)
					{
						desc += " ";
					}
					
					desc += item.url;
				}
			}
			else
			{
				String url = item.url;
				
				if (url != null && url.length() > 0)
				{
					desc = item.url;
				}
			}
		}
		
	    String msg = getString(R.string.listening_to, desc);
	    
	    return msg;
	}
    
    /**
     * Receives the result of a metadata fetch and hands it to showTrackInfo together with the item
     * it was created for, so the dialog belongs to the track that was asked about.
     */
    private class TrackInfoCallbackImpl implements TrackInfoCallback
	{
		Audio557978 activity;
		AudioItem item;
		
		TrackInfoCallbackImpl(Audio557978 activity,
			AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		public void onTrackInfo(final TrackInfo metadata)
		{
			if (activity != null)
			{
				activity.showTrackInfo(item, metadata);
			}
		}
	}
	
	/**
	 * Listener for StreamStatusTask; like TrackInfoCallbackImpl it carries the requested item
	 * through to showTrackInfo.
	 */
	private class TrackListenerImpl implements StreamStatusTask.StreamStatusListener
	{
		Audio557978 activity;
		AudioItem item;
		
		TrackListenerImpl(Audio557978 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		public void onTrackResolved(TrackMetadata metadata)
		{
			// A null result is turned into TrackMetadata.empty(), so showTrackInfo never receives
			// null from this path.
			TrackMetadata meta = (metadata != null ? metadata : TrackMetadata.empty());
			
			if (activity != null)
			{
				activity.showTrackInfo(item, meta);
			}
		}
	}
    
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentResolver activityHelper = new AndromoActivity.ParentResolver();

    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog, updateTrackInfoDialog
     * and onSaveInstanceState can reach its views; null until that dialog has been created once.
     */
    private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog: read from its scroll view in onSaveInstanceState,
	 * restored in onCreate, applied by onPrepareDialog after layout, and set back to 0 for each
	 * new track by showTrackInfo.
	 */
	int trackInfoScrollY;
	
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; it survives recreation and,
	 * when set, onCreate asks for the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts for the track info dialog. showTrackInfo fills the title, the stream status block and
	 * the description and clears artist, album and year; onPrepareDialog hides any section whose
	 * text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched: set from the context menu before dialog 3 opens, consumed
	 * by onPrepareDialog, cleared by showTrackInfo or a cancelled progress dialog, and saved
	 * across recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, kept so it can be cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewBadHtml with a live stream's URL; when they match, onPrepareDialog skips
	 * the stream status fetch and shows the track with empty metadata.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track arrays need the playlist manager service, which loads, expands and saves
	 * the playlist; false when onCreate builds the playlist directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next player connection starts track 0, and refreshPlaylistView does so only
	 * while the player is preparing or paused on another playlist; both clear it afterwards.
	 */
	private boolean playlistNeedsRefresh;
	/**
	 * Set when the system retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view turns into a progress indicator during expansion; null
	 * until the options menu exists or when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for playlists that the
	 * manager service expands.
	 */
	private boolean needRefreshAction;
	/**
	 * One Toast is reused, so a new message replaces the one still showing instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting colors, replaced by applyThemeColors: defaultColor tints active controls and text,
	 * accentColor tints shuffle and repeat while they are off.
	 */
	private int defaultColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * -1 until onCreate resolves it; supplies the app name for share texts when no track text
	 * exists.
	 */
	int appLabelId = -1;
	
	// Set when we request permission to modify the system Settings, so
	// we can continue either setting the ringtone or the permission we
	// need to do so after the user grants the permission.
	private int pendingRequestCode = -1;
	/**
	 * Both pending values go back to -1 when the request is carried out or declined;
	 * onActivityResult resumes only when neither is -1.
	 */
	private int pendingItemIndex = -1;

	/**
	 * The working playlist shown by the adapter; replaced by load and expand broadcasts, and
	 * swapped for the player's instance when both describe the same list.
	 */
	private Playlist playlist;

	private AudioCacheApi serviceBinderRef;
	/**
	 * Local broadcast receivers registered in onStart and unregistered and nulled in onStop; a
	 * non-null field means registered, which keeps onStart from registering twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Looked up lazily; setPlayPauseVisibility shows one of them and hides the other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	
    /**
     * Its max is the track duration and its progress uses the same units as getPosition and
     * TimeFormatter; nulled in onStop so bindPlayerUi finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * playerBinding is set when bindService is issued and playerBound when the connection arrives;
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	/**
	 * Taken from the binder in playerConnection; null before the first connection and after
	 * onDestroy.
	 */
	private AudioService audioService;
	
	/**
	 * Set together with cacheBound in cacheConnection; read both on the UI thread and by
	 * CacheSyncTask.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; several places
	 * compare it with the no_track string before overwriting the title, and it is saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Gate the context menu entries and the share action; all start enabled.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Toggled on each blink so the current-time label alternates between visible and invisible.
	 */
	private boolean progressVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it run there;
	 * showTrackInfo and onPrepareDialog post dialog work through it.
	 */
	private final Handler mainHandler = new Handler();

	// Blinks the current time while playback is paused
	private BlinkTimer progressHider = new BlinkTimer(new Runnable()
	{
		// Each tick applies the state held in progressVisible and then flips it, so two ticks make
		// one blink; it does nothing until currentTimeView has been looked up.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (progressVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Created anew on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio557978_activity_title);
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEvent() {
		String type = "Audio";
		return type.toLowerCase() + "_event";
	}

	
	/**
	 * Turns player broadcasts into UI updates. Every broadcast is ignored unless the player holds
	 * this activity's playlist, so playback of another list does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			
			if ("com.BelleLor.sansinternet.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.BelleLor.sansinternet.extra.STATE");
				intent.getIntExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf needs an exact PlayerState name and throws on a null or unknown
				// one.
				switch (AudioService.PlayerState.valueOf(stateText))
				{
					// Stopped resets the seek bar and time; the seek bar is looked up here because
					// onStop may have cleared it.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						setPlayPauseVisibility(false);
						showSeekIndicator();

						// The title is cleared unless it already shows the no_track text, so that
						// message stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						
						break;
						
					// Preparing shows the service's title and the pause button right away, before
					// playback starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTitle());
						}
						
						setPlayPauseVisibility(true);
						showSeekIndicator();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");

						break;
						
					// Playing reloads duration, position and title through bindPlayerUi, which
					// also restarts the one-second position polling.
					case Playing:
						bindPlayerUi();
						setPlayPauseVisibility(true);
						showSeekIndicator();
						
						break;
						
					// Paused shows the play button and calls stop() on the time blinker.
					case Paused:
						setPlayPauseVisibility(false);
						
						if (progressHider != null)
						{
							progressHider.stop();
						}
					
						break;
						
					default:
						break;
				}
				
	            // Every state change also rebinds all rows; recyclerView is set in onCreate,
	            // before onStart registers this receiver.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            
	            if (adapter != null)
	            {
	            	adapter.notifyDataSetChanged();
	            }
			}
			else if ("com.BelleLor.sansinternet.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.BelleLor.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
		
					String text = TimeFormatter.format(position);
					
					setCurrentTime(text);
				}
			}
			else if ("com.BelleLor.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track message. While the player is stopped, any
				// other text is replaced by an empty title unless the title already shows
				// no_track: with statusText "Song" and state Stopped, an incoming "Song" clears
				// the title.
				String text = intent.getStringExtra("com.BelleLor.sansinternet.extra.NOW_PLAYING_TEXT");
				
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				
				setTrackTitle(text);
			}
			else if ("com.BelleLor.sansinternet.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.BelleLor.sansinternet.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title unchanged.
				String error = intent.getStringExtra("com.BelleLor.sansinternet.extra.ERROR_MESSAGE");
				
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * On connection the cache service is pointed at its shared file, this activity's own cache
	 * file is merged in, and only then does a new CacheSyncTask start, so the pass runs after both
	 * calls have returned.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; the service comes from its serviceReference.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
		
			cacheBound = true;
			
			audioCacheService.selectFile("audio_cache.dat");
			
			String filename = "Audio557978_cache.dat";
			
			audioCacheService.mergeCache(filename);

			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio557978.this;
			cacheTask.execute();
		}

		// Clearing cacheBound lets the next onStart bind again.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceBinderRef = null;
		}
	};

	/**
	 * Shows the pause button when playing is true and the player holds this activity's playlist,
	 * and the play button otherwise; with another playlist playing, play stays visible even if
	 * playing is true.
	 */
	private void setPlayPauseVisibility(boolean playing)
	{
		boolean visible = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (visible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Works only once currentTimeView is known; it starts the blinker and makes the label visible
	 * at the same time.
	 */
	private void showSeekIndicator()
	{
		if (progressHider != null)
		{
			if (currentTimeView != null)
			{
				progressHider.start();
				
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * False without a connected player or without a playlist; otherwise whatever Playlist.isSameAs
	 * says about the player's playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean playing = false;
		
		if (audioService != null)
		{
			if (playlist != null)
			{
				playing = playlist.isSameAs(audioService.getPlaylist());
			}
		}
		
		return playing;
	}

	/**
	 * Posted when an asset cannot be opened: shows the dialog with null metadata, which gives the
	 * item's title and description only.
	 */
	private class ShowTrackInfoRunnable implements Runnable
	{
		Audio557978 activity;
		AudioItem item;

		ShowTrackInfoRunnable(Audio557978 activity,
			AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		public void run()
		{
			activity.showTrackInfo(item, null);
		}
	}

	/**
	 * Removes progress dialog 3; onPrepareDialog posts it so the removal runs after preparation
	 * has returned.
	 */
	private class ClearPendingRunnable implements Runnable
	{
		Audio557978 activity;

		ClearPendingRunnable(Audio557978 activity)
		{
			this.activity = activity;
		}

		public void run()
		{
			activity.removeDialog(3);
		}
	}

	/**
	 * Before API 23 writing system settings has no runtime check, so true is returned there.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings = true;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			writeSettings = android.provider.Settings.System.canWrite(this);
		}
		
		return writeSettings;
	}

	/**
	 * Second step of setting a sound, run once system settings may be written. type 1, 2 or 3
	 * stands for ringtone, notification or alarm and doubles as the permission request code, so
	 * onRequestPermissionsResult can tell them apart. With external storage write granted,
	 * setRingtone runs at once; otherwise the system prompt follows, preceded by an explanation
	 * dialog when a rationale is requested.
	 */
	private void requestRingtonePermission(int type, int itemIndex)
	{
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;
		
		int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			// A rationale is requested after an earlier denial; the permission request then runs
			// only if the user confirms.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
								
								ActivityCompat.requestPermissions(Audio557978.this,
									permissions,
									pendingRequestCode);
								
								break;
							}
							
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				
				ActivityCompat.requestPermissions(this,
					permissions,
					type);
			}
		}
		else
		{
			// Permission already held: map the type to its RingtoneManager constant and finish
			// now.
			switch (type)
			{
				case 1:
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					
					break;
				}
				
				case 2:
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					
					break;
				}
				
				case 3:
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					
					break;
				}
			}
			
			// The request is complete, so the pending values are cleared.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * First step when system settings cannot be written: explain, then open the write-settings
	 * screen for this package. onActivityResult with request code 50 picks up pendingRequestCode
	 * and pendingItemIndex; declining or cancelling clears them.
	 */
	private void writeSettingsOrRequest(int type, final int itemIndex)
	{
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						
						// The package: URI limits the settings screen to this app.
						intent.setData(Uri.parse("package:com.BelleLor.sansinternet"));
						
						startActivityForResult(intent, 50);
						
						break;
					}
					
					default:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * okListener handles both buttons; callers switch on the which argument, so the negative
	 * button lands in their default branch, while dismissing the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
                    
        android.support.v7.app.AlertDialog dialog = builder.create();
        
        dialog.show();
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the player's playlist, updates the icon,
	 * stores the mode under PLAYLIST_MODE and shows an optional toast. Switching to SHUFFLE
	 * reshuffles the local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			
			// When hasSameItems reports the player's list matches the local one, the player's list
			// is left in its current order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !audioServicePlaylist.hasSameItems(playlist)))
			{
				audioServicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(shuffleMode);			
			
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
		
		if (showMessage != null && showMessage.length() > 0)
		{
			showToast(showMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: player, local playlist, icon, the REPEAT_MODE
	 * preference and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
		    SharedPreferences.Editor editor = prefs.edit();
		    
		    if (editor != null)
		    {
		    	editor.putString("REPEAT_MODE", repeatMode.name());
		    	editor.commit();
		    }
		}

		if (showMessage != null && showMessage.length() > 0)
		{
			showToast(showMessage);
		}
	}

	/**
	 * Colors the transport bar. customColor -1 means the text color of the toolbar theme; if no
	 * toolbar theme is found, defaultColor keeps its previous value. accentColor is derived from
	 * defaultColor as the theme's inactive color. Play, pause, previous, next and the title and
	 * time texts get defaultColor; shuffle and repeat start with accentColor until their update
	 * methods run.
	 */
	private void applyThemeColors(int customColor)
	{
		if (customColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0)
			{
				Context theme = ThemeUtils.getThemedContext(this, toolbarTheme);
				
				customColor = ThemeUtils.getTextColor(theme);
				defaultColor = customColor;
			}
		}
		else
		{
			defaultColor = customColor;
		}
		
		// accentColor falls back to defaultColor when there is no toolbar theme.
		accentColor = defaultColor;
		
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0)
		{
			Context theme = ThemeUtils.getThemedContext(this, toolbarTheme);
		
			accentColor = ThemeUtils.getInactiveColor(theme, defaultColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		
		if (play != null)
		{
			play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		
		if (pause != null)
		{
			pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		
		if (trackTitle != null)
		{
			trackTitle.setTextColor(defaultColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		
		if (currentTime != null)
		{
			currentTime.setTextColor(defaultColor);
		}

		ImageView previousTrack = (ImageView)findViewById(R.id.prev);
		
		if (previousTrack != null)
		{
			previousTrack.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextTrack = (ImageView)findViewById(R.id.next);
		
		if (nextTrack != null)
		{
			nextTrack.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (shuffle != null)
		{
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeat != null)
		{
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		
		if (totalTime != null)
		{
			totalTime.setTextColor(defaultColor);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses defaultColor, SEQUENTIAL sets the shuffle
	 * drawable in accentColor, and any other mode gets the drawable in accentColor and returns
	 * early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffle != null)
		{
			int color = defaultColor;
			
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					color = defaultColor;
					
					break;
				}
				
				case SEQUENTIAL:
				{
					shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					
					color = accentColor;

					break;
				}
				
				default:
				{
					shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					
					return;
				}
			}
			
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);			
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable and the other modes to the plain repeat
	 * drawable. ALL_TRACKS and ONE_TRACK end with defaultColor, OFF and unknown modes with
	 * accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeat != null)
		{
			int color = defaultColor;
			
			switch (repeatMode)
			{
				case ALL_TRACKS:
				{
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					
					color = defaultColor;
					
					break;
				}
				
				case ONE_TRACK:
				{
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					
					color = defaultColor;
					
					break;
				}
				
				case OFF:
				{
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					
					color = accentColor;
					
					break;
				}
				
				default:
				{
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					
					return;
				}
			}
			
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Central refresh of the transport bar from the player. When the player holds this playlist,
	 * it enables seeking, loads duration, position and title, restarts position polling while
	 * playing and wires the seek listener; otherwise it resets everything to the no-track state.
	 * The seek bar is looked up on every call, and nothing happens without one.
	 */
	private void bindPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
					
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();

					seekBar.setMax(duration);
					
					// The player's title is written only if there is no title view yet, no status
					// text, or the no_track message, so other text set meanwhile, such as an
					// error, stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}
					
					int position = audioService.getPosition();
					String text = null;
					
					// getPosition returns -1 when no position is known; that shows progress 0 and
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					
					setCurrentTime(text);
					
					int total = audioService.getDuration();
					
					text = (total != -1 ? TimeFormatter.format(total) : "0:00");
					
					setTotalTime(text);

					// Pending updates are removed before posting, so repeated calls keep a single
					// polling chain instead of several.
					if (audioService.isPlaying())
					{
						seekBar.removeCallbacks(progressUpdater);
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Only user drags seek; progress set by code is ignored. When another playlist is
				// playing the label still follows the drag but nothing seeks.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							String text = TimeFormatter.format(progress);
							
							setCurrentTime(text);
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
			
				setPlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				// No player, or another playlist playing: disable seeking, show zero times and the
				// no_track title, then rebind all rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showSeekIndicator();
				
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            
	            if (adapter != null)
	            {
	            	adapter.notifyDataSetChanged();
	            }
			}
		}
	}

	/**
	 * Polls the player once a second while it plays: each run copies the position to the seek bar
	 * and time label and reposts itself, and the chain ends the first time isPlaying() is false.
	 * Runnables posted through a view run on the UI thread.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					String text = null;
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						text = "0:00";
					}
					
					setCurrentTime(text);
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

	/**
	 * Sends the item to SetRingtoneService after checks that each end in a toast when they fail:
	 * external storage mounted, playlist present, index valid, item not a live stream, and
	 * telephony present when the type is RINGTONE. Notification and alarm sounds need no
	 * telephony.
	 */
	private void setRingtone(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(index)
					? playlist.getItem(index)
					: null);

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// The outcome comes back as RINGTONE_SET or ERROR broadcasts, which
							// SetRingtoneReceiver listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							
							intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String label = getTypeLabel(type);
						
						String message = getString(R.string.unable_to_set_live_stream, label);
						
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String label = getTypeLabel(type);
			
			String message = getString(R.string.unable_to_set_no_external_storage, label);
			
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE means the device
	 * has no phone radio.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null)
		{
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return hasTelephony;
	}

	/**
	 * Accepts only the three RingtoneManager types the callers use; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		String label = null;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				label = getString(R.string.ringtone);
				
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				label = getString(R.string.notification_sound);
				
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				label = getString(R.string.alarm_sound);
				
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return label;
	}

	/**
	 * The playlist is passed through a static setter, not the intent, so it is set before
	 * startService is called.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.BelleLor.sansinternet.Audio557978.PlaylistManager.action.SAVE",
			null, this,
			Audio557978_PlaylistManager.class);
		
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", "Audio557978_playlist.json");
		
		Audio557978_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Selects position in the playlist, hands the playlist to the player and starts the play
	 * action with TRACK_INDEX. Without a connected player or an adapter item at position, only the
	 * selection changes. If the player is not bound yet the same intent is used to bind; otherwise
	 * the UI is refreshed at once.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this, audioService.getClass());
				
				intent.putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", position);
				
				startService(intent);
				
				// Dropping the cached title view makes bindPlayerUi take the player's title, since
				// a null view is its first condition for overwriting.
				trackTitleView = null;
				
				if (!playerBound)
				{
					playerBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					bindPlayerUi();
				}
			}
		}
	}

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; played once by the player
	 * connection or refreshPlaylistView and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Refreshes the UI first, then reconciles the playlists, handles a pending autoplay or
	 * refresh, and finishes with icons read from preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			playerBound = true;
			
			bindPlayerUi();
			
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (progressHider != null)
					{
						progressHider.stop();
					}
				}
			}

			// When our service connects, we provide the working playlist to the service -
			// if the service has received a playlist and it is identical to ours, we
			// update both to use the new instance
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				
				// A player with no playlist or an empty one takes ours, with autostart off.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(audioServicePlaylist))
				{
					playlist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

		            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		            
		            if (adapter != null)
		            {
		            	adapter.setPlaylist(audioServicePlaylist);
		            }
				}

				// autoPlayTrack takes precedence over playlistNeedsRefresh and clears both;
				// otherwise a pending refresh starts track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					
					autoPlayTrack = -1;
					playlistNeedsRefresh = false;
				}
				else if (playlistNeedsRefresh)
				{
					playTrack(0);
					
					playlistNeedsRefresh = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			playerBound = false;
		}
	};

	/**
	 * App-private preferences under a fixed name hold the shuffle and repeat modes;
	 * getPreferences, used for the list position, is a separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = this.getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Reads REPEAT_MODE with OFF as default. Enum.valueOf throws on an unknown stored name and
	 * never returns null, so the fallback below is reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
		    String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

		    repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

    /**
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            String restoredText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(restoredText);
        }
        
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Stores the first fully visible row (0 when none) as listIndex, plus the playlist's player
	 * state and current index, in this activity's preferences; refreshPlaylistView scrolls back to
	 * listIndex.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
			    SharedPreferences.Editor editor = prefs.edit();
			    
			    if (editor != null)
			    {
			    	editor.putInt("listIndex", index);
			    	
			    	if (playlist != null)
			    	{
			    		editor.putString("playerState", playlist.playerState.name());
			    		editor.putInt("currentTrack", playlist.getCurrentIndex());
			    	}
			    	
			    	editor.commit();
			    }
			}
		}
	}

	/**
	 * Before the options menu exists the request is kept in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		
		progressPending = false;
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAgeMillis along; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.BelleLor.sansinternet.Audio557978.PlaylistManager.action.LOAD",
			null, this,
			Audio557978_PlaylistManager.class);
		
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", "Audio557978_playlist.json");
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}

	// Hands the newly loaded playlist to the audio service, keeping the
	// service's current track selected in it when both lists match
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			
			if (audioPlaylist != null)
			{
				
				// When the player's list equals the current local one, the new list is handed over
				// without touching its selection. Otherwise it is handed over only if it is the
				// same list as the player's, with the player's current item carried over; a
				// different list makes the method return and the player keeps its own.
				if (!audioPlaylist.isEqualTo(playlist))
				{
					if (!audioPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					
					int currentIndex = audioPlaylist.getCurrentIndex();
					
					// The player's index is trusted only while it still points at the item the
					// player holds; otherwise the item is searched in the new list, first as an
					// item and then by URL. Index 4 holding the current item keeps 4; a stale
					// index with the item now at 2 gives 2; no match gives -1.
					if (currentIndex == -1 || !AudioItem.areSameItems(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// -1 or an out-of-range index leaves the new list's selection unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				newPlaylist.playerState = audioService.getState();
			}
			
			// Also reached when the player had no list, which then simply takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies results from the playlist manager. LOADED and EXPANDED both take the playlist from
	 * the manager's static accessor, apply the repeat and shuffle modes from preferences, sync it
	 * to the player and refresh the list; LOADED also saves and rebinds the transport bar,
	 * EXPANDED ends the refresh progress. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out against the old playlist before it is replaced: false with no player
				// or when the player holds another list, true when the player has no list at all.
				boolean playingCurrentPlaylist = true;
				
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					playingCurrentPlaylist = false;
				}
				
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio557978_PlaylistManager.getLoadedPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					// If the old list was the one playing, the player gets the new instance even
					// when syncServicePlaylist returned early.
					if (playingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}					
					
					bindPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (progressHider != null)
							{
								progressHider.stop();
							}
						}
					}
				}
			}
			else if ("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was available, so it is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingCurrentPlaylist = true;
				
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					playingCurrentPlaylist = false;
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio557978_PlaylistManager.getLoadedPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (playingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}					
				}
				
				hideRefreshAction();
			}
			else if ("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.BelleLor.sansinternet.PlaylistManager.extra.STATUS");
				
				if (statusText != null)
				{
					// The status must be a PlaylistStatus name; only ERROR_EXPANDING needs
					// handling, to end the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
	
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
	
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							
							break;
						}
	
						case ERROR_SAVING:
						{
							break;
						}
						
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the manager's EXPAND action: an empty playlist carrying the id, update policy,
	 * current modes and class name is handed to the manager first, and the intent names the four
	 * track arrays and the file to save to afterwards. The refresh progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.BelleLor.sansinternet.Audio557978.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(),
			Audio557978_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.id = "Audio557978/playlist_999985_503402_557978";
		expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		
		Audio557978_PlaylistManager.setLoadedPlaylist(expander.build());
		
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557978_track_files);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557978_track_titles);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557978_track_descriptions);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557978_track_types);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", "Audio557978_playlist.json");
		
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Attaches the playlist to the list: creates the adapter on first use, with this activity as
	 * context, click listener and context menu listener, or else swaps the adapter's playlist. It
	 * then scrolls to the saved listIndex and, with a player connected, handles a pending
	 * autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557978);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null)
		{
		    int currentIndex = prefs.getInt("listIndex", 0);
		    
		    if (layoutManager != null)
		    {
		    	layoutManager.scrollToPosition(currentIndex);
		    }
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				// Autoplay runs only while the player is preparing, or paused on another playlist;
				// either way autoPlayTrack is consumed here. autoPlayTrack 3 while the player is
				// paused on this list leaves it paused and drops the 3.
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing more to do unless a refresh is pending.
				if (!playlistNeedsRefresh)
				{
					return;
				}
				
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			playlistNeedsRefresh = false;
		}
	}

	/**
	 * The menu group encodes the action and the item id the row position, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					
					menu.add(6,
						position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// The ringtone entry also needs telephony, matching the check in setRingtone.
				if (showRingtoneOption && hasTelephony())
				{
					menu.add(1,
						position,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
				}
				
				if (showNotificationOption)
				{
					menu.add(2,
						position,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
				}
				
				if (showAlarmOption)
				{
					menu.add(3,
						position,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
				}
					
				if (showShareOption)
				{
					menu.add(4,
						position,
						Menu.NONE,
						R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Dispatches by group id, with the row position taken from the item id. Groups 1 to 3 run the
	 * permission chain, 4 shares, 6 opens track info, and 11 to 19 drive downloads and the player;
	 * an item id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		switch (groupId)
		{
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						pendingTrackItem = audioItem;
						
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
						// for pendingTrackItem.
						showDialog(3);
					}
				}
				
				break;
			}
			
			case 1:
			{
				// Write-settings permission comes first; requestRingtonePermission then handles
				// storage permission and the change itself.
				if (showRingtoneOption)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, position);
					}
					else
					{
						writeSettingsOrRequest(1, position);
					}
				}
				
				break;		
			}
			
			case 2:
			{
				if (showNotificationOption)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, position);
					}
					else
					{
						writeSettingsOrRequest(2, position);
					}
				}
				
				break;		
			}
			
			case 3:
			{
				if (showAlarmOption)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, position);
					}
					else
					{
						writeSettingsOrRequest(3, position);
					}
				}
				
				break;		
			}
			
			case 4:
			{
				if (showShareOption)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							// desc comes from describeItem; when it is empty, the app name is used
							// instead.
							String desc = describeItem(audioItem);
							
							if (desc.length() == 0)
							{
								desc = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, desc);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				
				break;
			}
			
			// Downloads the item and plays it when done: a PLAY intent for this position and
			// playlist is wrapped in a PendingIntent for the cache service, together with a nested
			// PendingIntent for loading the playlist file.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, since
						// PendingIntents that differ only in extras would otherwise be matched to
						// one existing instance.
						int notificationId = IdGenerator.next();
						
						Playlist audioPlaylist = playlist;
						
						String title = audioItem.title;
						
						Intent play = new Intent(
							"com.BelleLor.sansinternet.audio.action.PLAY",
							null, this,
							AudioService.class);
						
						play.putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", position);
						play.putExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
						
						if (audioPlaylist != null)
						{
							play.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_ID", audioPlaylist.id);
						}
						
						play.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio557978_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty())
						{
							play.putExtra("com.BelleLor.sansinternet.extra.TITLE", title);
						}
						
						Intent load = Audio557978_PlaylistManager.createLoadIntent(this, "Audio557978_playlist.json");
						
						play.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
						
						PendingIntent pending = PendingIntent.getService(this, notificationId, play, 0);
						
						if (pending != null)
						{
							// Without a bound cache service the same download is requested by
							// starting the service with a DOWNLOAD intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.url, false, true, pending);
							}
							else
							{
								Intent intent = new Intent(
									"com.BelleLor.sansinternet.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
								
								intent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", true);
								intent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT", pending);
								
								startService(intent);
							}
							
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							
							return true;
						}
						
						// Reached only when no PendingIntent could be created.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				
				break;
			}
			
			// Plain download without autoplay, through the bound service or a DOWNLOAD intent.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
						}
						else
						{
							Intent intent = new Intent(
								"com.BelleLor.sansinternet.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
							
							intent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", false);
							
							startService(intent);
						}
					}
				}
				
				break;
			}
			
			// Cancelling needs the bound cache service; otherwise nothing happens.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);					
					}
				}
				
				break;
			}
			
			case 14:
			case 15:
			{
				playTrack(position);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
					
				break;
			}
			
			// Pause and stop act only when the row is the current track of the playlist the player
			// holds.
			case 16:
			{
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
					
					startService(pauseIntent);
				}
				
				break;
			}
			
			case 17:
			{
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					
					startService(stopIntent);
				}
				
				break;
			}
			
			// Rewind: the current track is sought to 0 and its stored progress reset; for other
			// rows only the stored progress is reset, which needs the cache service. The list is
			// redrawn when anything was reset.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}

						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						
						reset = true;
					}
					
					if (reset)
					{
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            
			            if (adapter != null)
			            {
			            	adapter.notifyDataSetChanged();
			            }
					}
				}
				
				break;
			}
			
			// Removes the cached file through the bound service, or by a DELETE intent when it is
			// not bound.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFromCache(audioItem.url);
						}
						else
						{
							Intent intent = new Intent(
								"com.BelleLor.sansinternet.AudioCache.action.DELETE",
								null, this.getApplicationContext(),
								AudioCacheService.class);
							
							intent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", audioItem.url);
							
							startService(intent);
						}
					}
				}
				
				break;
			}
			
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}

	/**
	 * statusText is updated even when the view cannot be found, so the comparisons with no_track
	 * stay correct.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewBadHtml(String url)
	{
		boolean newBad = false;
		
		if (url != null)
		{
			newBad = !url.equals(lastBadHtml);
		}
		
		return newBad;
	}

	/**
	 * Shows dialog 2 for item. pendingTask and pendingTrackItem are cleared at once, and the
	 * dialog work is posted to the main handler: the progress dialog is removed, the texts are
	 * composed, the scroll is reset and dialog 2 is shown.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		pendingTask = null;
		pendingTrackItem = null;
		
		if (mainHandler != null)
		{

			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					
					String shoutcast = "";
					
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String separator = System.getProperty("line.separator");
						
						trackInfoTitle = item.title;

						// A metadata title follows the item title after a blank line: "News" and
						// "Live Set" give "News", two line separators, then "Live Set".
						if (metadata.getTitle().length() > 0)
						{
							trackInfoTitle += separator + separator + metadata.getTitle();
						}
						
						// Five status lines joined by the line separator: online or offline,
						// current and total listeners, peak, maximum and bitrate.
						String statusLabel = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listenersLabel = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners);
						String peakListenersLabel = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListenersLabel = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrateLabel = getString(R.string.metadata_bitrate, metadata.bitrate);
						
						shoutcast = statusLabel +
							separator +
							listenersLabel +
							separator +
							peakListenersLabel +
							separator +
							maxListenersLabel +
							separator +
							bitrateLabel;
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(2);
					
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Drops the finished fetch, as showTrackInfo does first.
	 */
	void resetTrackInfo()
	{
		pendingTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Starts the next track info dialog at the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the trackInfo* fields in the track info view, when it exists; a section with no text
	 * is hidden with its heading and line.
	 */
	void updateTrackInfoDialog()
	{
		if (trackInfoView != null)
		{
			((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

			// texts and ids are parallel: section s uses texts[s] with the heading, line and text
			// views in ids[s], and ids[s][2] is always the text view.
			String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
			int[][] ids = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
				{ R.id.album_heading, R.id.album_line, R.id.album_text },
				{ R.id.year_heading, R.id.year_line, R.id.year_text },
				{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
				{ R.id.description_heading, R.id.description_line, R.id.description_text } };

			for (int s = 0; s < texts.length; s++)
			{
				int visibility = (texts[s] != null && texts[s].length() > 0 ? View.VISIBLE : View.GONE);

				for (int id : ids[s])
				{
					trackInfoView.findViewById(id).setVisibility(visibility);
				}

				((TextView)trackInfoView.findViewById(ids[s][2])).setText(texts[s]);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	

	/**
	 * Saves the track info state and flags; the scroll offset is taken from the live dialog only
	 * while it is showing, otherwise TRACK_INFO_SCROLL_Y is not written and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		
		outState.putString(LAST_BAD_7HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		
		return classNames;
	}

	/**
	 * Inflates the transport bar into its stub, wires all buttons to onClick, sets up the list,
	 * restores saved state, then decides where the playlist comes from. If the manager service is
	 * already loading, no new request starts; otherwise expandable playlists are loaded from the
	 * saved file and plain ones are built at once. Finally it sets the volume stream, loads ads
	 * and applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio557978_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout instead of
			// overriding it.
			stub.setInflatedId(View.NO_ID);
			
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appLabelId == -1)
		{
			appLabelId = AppLabels.getLabelId(this);
		}
		
		boolean trackInfoPending;
		
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			
			// A fetch in progress at save time also counts as pending track info.
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playlistNeedsRefresh = false;
		
		// When the manager service is already loading, its broadcast will deliver the playlist, so
		// no second request is made here.
		if (!Audio557978_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio557978_track_types, R.array.Audio557978_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Normal start asks for the saved playlist with a one-day max age; with track info
				// showing or pending the max age is 0.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Non-expandable tracks: the playlist is built synchronously from the four
				// resource arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.id = "Audio557978/playlist_999985_503402_557978";
				
				Playlist.PlaylistExpander loaded = expander.addTracks(this,
					R.array.Audio557978_track_files,
					R.array.Audio557978_track_titles,
					R.array.Audio557978_track_descriptions,
					R.array.Audio557978_track_types);
				
				loaded.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.playlistId = getClass().getName();
				
				playlist = loaded.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Fresh start during a running load: both flags are recomputed, since there is no
				// saved state to restore them from.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio557978_track_types, R.array.Audio557978_track_files);
			}
			
			if (Audio557978_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdsHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}
		
		applyThemeColors(-1);
	}

	/**
	 * Handles the transport bar. Play gives the player this playlist and starts its current index
	 * (0 without a playlist); previous and next go to the player when it holds this list, and
	 * otherwise only move the local selection. Shuffle toggles, and repeat cycles from OFF to
	 * ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this,
						audioService.getClass());
					
					intent.putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
					
					startService(intent);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            
		            if (adapter != null)
		            {
		            	adapter.notifyDataSetChanged();
		            }
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            
		            if (adapter != null)
		            {
		            	adapter.notifyDataSetChanged();
		            }
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				switch (getRepeatMode())
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						
						break;
					}
					
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						
						break;
					}
					
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						
						break;
					}
					
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Binds the player with a START intent, binds the cache service, registers the three
	 * receivers, then refreshes the transport bar, which shows the no-track state until the player
	 * holds this playlist.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerMode(this);

		// A bind already in flight is not issued again.
		if (!playerBound && !playerBinding)
		{
			playerBinding = true;
			
			Intent intent = new Intent(
				"com.BelleLor.sansinternet.audio.action.START", null, this,
				AudioService.class);
			
			intent.putExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
	        	
	    if (audioServiceReceiver == null)
	    {
	    	IntentFilter iff = new IntentFilter("com.BelleLor.sansinternet.broadcast.STATE_CHANGED");
	    	
	    	iff.addAction("com.BelleLor.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	iff.addAction("com.BelleLor.sansinternet.broadcast.POSITION_CHANGED");
	    	iff.addAction("com.BelleLor.sansinternet.broadcast.TRACK_CHANGED");
	    	iff.addAction("com.BelleLor.sansinternet.broadcast.ERROR");
	    	
	    	iff.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	audioServiceReceiver = new AudioServiceReceiver();
	                
	        if (audioServiceReceiver != null)
	        {
	                broadcastManager.registerReceiver(audioServiceReceiver, iff);
	        }
	    }
	        
	    if (setRingtoneReceiver == null)
	    {
	    	IntentFilter iff = new IntentFilter("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_SET");
	    	
	    	iff.addAction("com.BelleLor.sansinternet.SetRingtoneService.ERROR");
	    	
	    	iff.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	setRingtoneReceiver = new SetRingtoneReceiver();
	        
	        if (setRingtoneReceiver != null)
	        {
	        	broadcastManager.registerReceiver(setRingtoneReceiver, iff);
	        }
	    }
	        
	    if (playlistManagerReceiver == null)
	    {
	    	IntentFilter iff = new IntentFilter("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        
	    	iff.addAction("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	iff.addAction("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	iff.addAction("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	iff.addAction("com.BelleLor.sansinternet.Audio557978.PlaylistManager.broadcast.ERROR");
	    	
	        iff.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	                
	        if (playlistManagerReceiver != null)
	        {
	                broadcastManager.registerReceiver(playlistManagerReceiver, iff);
	        }

	    }
	    
	    bindPlayerUi();
	}

	/**
	 * Cancels a running fetch so its callback does not reach a destroyed activity, and drops the
	 * player reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds both services, unregisters all receivers and forgets cached views so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio557978_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding happens whether the connection has completed or is still pending.
		if (playerBound || playerBinding)
        {
                unbindService(playerConnection);
                
                playerBound = false;
                playerBinding = false;
        }

		if (cacheBound)
		{
			unbindService(cacheConnection);

			cacheBound = false;
		}
        
        if (audioServiceReceiver != null)
        {
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                
                audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
            
        	setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
                
        	playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;

		hideRefreshAction();

	}

	/**
	 * toolbarBackgroundColor -1 leaves the bar's background alone; contentBackgroundColor goes to
	 * applyThemeColors, where -1 means the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int contentBackgroundColor)
	{
		if (toolbarBackgroundColor != -1)
		{
			toolbarColor = toolbarBackgroundColor;
			
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(contentBackgroundColor);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Return from the write-settings screen, request code 50. resultCode is not read; the
	 * permission is checked again, and if granted the saved request continues, otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdsHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dialog 2 shows track info around trackInfoView, and its OK button and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
        switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
	    		
	            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				// Create the alert
	        	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	                            
				builder.setCancelable(true);
				builder.setView(trackInfoView);
	    		
	            builder.setPositiveButton(android.R.string.ok,
	                new DialogInterface.OnClickListener()
	    			{
	    			    @Override
	    			    public void onClick(DialogInterface dialog, int whichButton)
	    			    {
	    			    	showingTrackInfo = false;
	    			    }
	    			});
	            
	            builder.setOnCancelListener(
	                new DialogInterface.OnCancelListener()
	    			{
	    			    @Override
	    			    public void onCancel(DialogInterface dialog)
	    			    {
	    			    	showingTrackInfo = false;
	    			    }
	    			});

	            dialog = builder.create();
			
				break;
			}
			
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				
				progress.setOnCancelListener(
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling does something only while a fetch is running.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							
							pendingTask = null;
							pendingTrackItem = null;

							Audio557978.this.removeDialog(3);
						}
					}
				});
				
				dialog = progress;
				
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				
				break;
			}
		}
		
		return dialog;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3. Live streams
	 * get a StreamStatusTask unless their URL matches lastBadHtml, other tracks a metadata task,
	 * with assets read through a file descriptor; results arrive through the listener classes and
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
        if (id == 2)
        {
        	// Sections with null or empty text are hidden with their heading and line; views
        	// missing from the layout are skipped.
        	if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null)
				{
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					
					textView.setText(text);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
	
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
	
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
	
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
	
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							final ScrollView finalView = scrollView;
							
							// Posted because the scroll view has not been laid out yet, so
							// scrolling right away would not reach trackInfoScrollY.
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										finalView.scrollTo(0, trackInfoScrollY);
									}
								});
						}							
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			if (pendingTrackItem != null)
			{
				final AudioItem item = pendingTrackItem;
				
				if (item.type.isLiveStream())
				{
					// A URL equal to lastBadHtml gets no fetch and shows the track with empty
					// metadata.
					if (isNewBadHtml(item.url))
					{
						pendingTrackItem = item;
						
						TrackListenerImpl listener = new TrackListenerImpl(this, item);
						
						StreamStatusTask task = new StreamStatusTask(listener);
						
						pendingTask = task;
						
						task.execute(new String[] { item.url });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					
					TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, item);
					
					// Assets are opened through the asset manager; everything else is fetched by
					// URL.
					if (!item.isAsset())
					{
						MetadataFetchTask task = new MetadataFetchTask(callback);
						
						pendingTask = task;
						
						task.execute(new String[] { item.url });
					}
					else
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						
						pendingTask = task;
						
						try
						{
							String path = item.url;
							String folder = playlist.folder;
							
							// A non-empty playlist folder is prepended: folder "audio" and url
							// "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(path);
							
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ioe)
						{
							// When the asset cannot be opened, the pending state is cleared and
							// the dialog is shown without metadata.
							ioe.printStackTrace();
							
							pendingTask = null;
							pendingTrackItem = null;
							
							if (mainHandler != null)
							{
								mainHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}

					}
				}
			}
			else
			{
				// Nothing pending: the progress dialog is removed after this call returns.
				if (mainHandler != null)
				{
					mainHandler.post(new ClearPendingRunnable(this));
				}
			}
		}
	}

	/**
	 * Share becomes a permanent action with its icon, or is removed; refresh is kept only when
	 * needRefreshAction is set, and a progress request made earlier is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
        
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			    if (shareItem != null)
			    {
			        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items left unhandled here go to the base class. The shuffle items do not set handled, so
	 * they also reach the base class after changing the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
		        		audioService.getStopAction(),
		        		null, this,
		        		audioService.getClass());
		            
					startService(intent);
				}
				
				handled = true;
				
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					
					handled = true;
				}
				
				break;
			}
			
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				
				break;
			}
			
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				
		        getAnalyticsEvent();
		        getActivityTitleForAnalytics();
				
				handled = true;
				
				break;
			}
			
			// Share text prefers the player's current track, its title and then its URL when
			// shareable, then the playlist's current item via describeItem, and finally the app
			// name.
			case R.id.share:
			{
				String s = "";

				if (audioService != null && audioService.hasTrack())
				{
					String text = audioService.getTitle();

					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
					{
						s = getString(R.string.listening_to, text);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
							
					if (currentItem != null && currentItem.isShareable())
					{
						if (s.length() > 0)
						{
							s += " ";
						}
						
						s += currentItem.url;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					s = describeItem(playlist.getCurrentItem());
				}
				
				if (s.length() == 0)
				{
					s = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
					    
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, s);

				startActivity(intent);
				
				handled = true;
				
				break;
			}
		}
		
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
	
		if (mi != null)
		{
			SubMenu submenu = mi.getSubMenu();
			
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem checkItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
	
		if (mi != null)
		{
			SubMenu submenu = mi.getSubMenu();
			
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				
				switch (repeatMode)
				{
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						
						break;
					}
					
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						
						break;
					}
					
					default:
					{
						break;
					}
				}
				
				MenuItem checkItem = submenu.findItem(itemId);
				
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission; on a grant the stored item index
	 * is used. The pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				
				break;
			}
		}
		
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Returning from the stopped state with an expandable playlist: a stored manager status of
	 * EXPANDED starts a new expansion, SAVED reloads the file with a one-day max age, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
        {       
        	AdsHelper.resume();
        	
        	final PlaylistStatus status = Audio557978_PlaylistManager.readStatus(this);
        	
        	if (status == PlaylistStatus.EXPANDED)
        	{
        		expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED)
        	{
        		loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	/**
	 * Both ringtone broadcasts are accepted without any UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else if ("com.BelleLor.sansinternet.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}
}
