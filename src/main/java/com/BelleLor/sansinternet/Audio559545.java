/*
 * Runs a screen that lists a playlist of audio tracks with player controls, binds to an audio
 * playback service and a cache service, and keeps the list, seek bar, title and buttons in step
 * with their broadcasts. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by a playlist manager service, which hands playlists over through static
 * setters and getters and reports back by local broadcast. The playlist, audioService and
 * audioCacheService fields are shared by every callback, and most methods tolerate any of them
 * being null. Binding and receiver registration happen in onStart and are undone in onStop, so the
 * UI only follows the service between those two calls.
 */
package com.BelleLor.sansinternet;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this activity to PlaylistAdapter in all three roles.
 */
public class Audio559545 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Walks the playlist off the UI thread, reconciling each tracked item's cache record with
	 * storage state and file presence, starting queued downloads and mirroring the service's
	 * playback state into the cache status. It reads everything through the activity field, which
	 * must refer to the running activity before execute, and returns whether any record was
	 * written so onPostExecute knows to redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio559545 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Nothing is reconciled unless both a playlist and a bound cache service exist; the
			// result then stays false and the list is not redrawn.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Network state is read once per pass, so every item is judged against the same
				// snapshot even if connectivity changes mid-loop.
				boolean cacheStorageWritable = NetworkState.isAutoCacheAllowed();
				boolean isDownloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// matches is true only when the service holds this screen's playlist;
					// otherwise the empty item is the comparison target, and every later per-item
					// playback check also requires matches.
					boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop re-checks isCancelled on every item, so cancelling from onStop ends
					// the pass after the current item.
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							boolean isSameItem = item.isSameItem(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// A cached item loses its flag when storage is unwritable or the file
									// is gone; for example cached true with storage unwritable calls
									// setCached(url, false) even if the file still exists.
									if (!(cacheStorageWritable && activity.cachedFileExists(cacheItem.path))) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheStorageWritable && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued entries start downloading only while downloads are
								// allowed and the item is cacheable and not a live stream; entries
								// still marked PLAYING or STREAMING that the service is not
								// playing now are set to STOPPED.
								if (isDownloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
										|| cacheStatus == CacheItem.CacheStatus.STREAMING) && (!matches || !isSameItem)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// This block sits outside the isTracked check, so the service's
							// current item gets STREAMING, PLAYING or PAUSED status even if the
							// cache service was not tracking its url yet.
							if (matches && isSameItem) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setStatus(url, activity.audioService.isStreaming()
											? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the cached and DOWNLOADED reconciliation
					// runs; the continue statements skip items needing no write, so changed is set
					// only after a real update.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (cacheStorageWritable && activity.cachedFileExists(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setCached(url, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (cacheStorageWritable && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Runs on the UI thread after the pass; the whole adapter is redrawn only when the
			// pass was not cancelled and reported at least one change.
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playback broadcasts from the service; every one is ignored unless the service is
	 * playing this screen's playlist. The action strings must match the filter built in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.BelleLor.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.BelleLor.sansinternet.extra.STATE");
				intent.getIntExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or names no PlaybackState
				// constant.
				switch (AudioService.PlayerState.valueOf(state)) {
					// While preparing, the pause button shows and the time resets to 0:00 before
					// the first position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared, except when it already shows the no-track
						// text, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateServiceUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list so row indicators follow the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.BelleLor.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum that
					// updateServiceUi takes from getDuration, and TimeFormatter turns it into the
					// label text.
					int position = intent.getIntExtra("com.BelleLor.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.BelleLor.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.BelleLor.sansinternet.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the no-track string; non-empty text is blanked when
				// the service is stopped and the title is not already showing no-track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED needs no handling here; only ERROR writes its message into the title,
			// and a missing message leaves the title unchanged.
			if (!"com.BelleLor.sansinternet.broadcast.TRACK_CHANGED".equals(action)
					&& "com.BelleLor.sansinternet.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.BelleLor.sansinternet.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to playlist manager results: LOADED and EXPANDED adopt the manager's playlist while
	 * keeping the stored repeat and shuffle modes, NOT_LOADED falls back to expanding from
	 * resources, and an expanding error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService becomes false when there is no service or the service holds a
				// different playlist, so the service's playlist is replaced only if it had none or
				// had this one; a true value also guarantees audioService is non-null for the
				// calls below.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				// Modes are read before the playlist field is replaced, so when preferences are
				// unavailable the fallback comes from the previous playlist rather than the newly
				// loaded one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio559545_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track and state into the
					// new playlist before the list redraws, and the later setPlaylist repeats the
					// handover only when updateService allows it.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A loaded playlist is written back through the manager; the expanded branch
					// skips this because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateServiceUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is built from the resource arrays
				// instead.
				expandPlaylist();
				return;
			}
			if ("com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio559545_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh indicator stops even when the manager returned no playlist.
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action with a status extra is examined; ERROR_EXPANDING stops the
			// refresh indicator and the other statuses change nothing.
			if (!"com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.BelleLor.sansinternet.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.BelleLor.sansinternet.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentResolver navigationHelper = new AndromoActivity.ParentResolver();

	private int toolbarColor;
	/**
	 * Last text put in the title, kept even when the view is missing; compared with the no-track
	 * string to decide whether a new title may overwrite it, and saved in instance state.
	 */
	private String statusText;
	/**
	 * Set by serviceConnection and cleared in onDestroy; every use checks for null because
	 * broadcasts and clicks can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; when it is null, cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in instance state and re-applied after the
	 * dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the contents of dialog 2; showTrackInfo fills them,
	 * onPrepareDialog shows them and instance state preserves them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null means preparing dialog 3 starts a fetch,
	 * and it is saved as a parcelable so a recreated activity resumes the request.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Url of the last live stream whose fetch returned no metadata; isQueryableUrl compares against it
	 * so that stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist manager (load, expand, save) rather than
	 * being built directly; onRestart and onStop act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or list refresh starts track 0 and clears it.
	 */
	private boolean doRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Exists only when needRefresh keeps the refresh item in the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh indicator was requested before the menu existed, so
	 * onCreateOptionsMenu can apply it later; also saved in instance state.
	 */
	private boolean refreshing;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi pendingLoader;
	/**
	 * These views are looked up lazily; titleView and seekBar are cleared in onStop and playTrack
	 * so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means unset; onCreate replaces it with the application label id from AppLabels.
	 */
	int appLabelId;
	/**
	 * Carries a sound request (1 ringtone, 2 notification, 3 alarm) across permission dialogs and
	 * results; -1 means no request is pending.
	 */
	private int pendingRequestCode;
	/**
	 * Track index for the pending sound request, -1 when none.
	 */
	private int pendingRequestTrack;
	private PlayerMode playerMode;
	private Toast toast;
	/**
	 * Plain icon color used for controls and for the on state of the mode indicators.
	 */
	private int defaultIconColor;
	/**
	 * Theme-adjusted variant of defaultIconColor, applied to the shuffle and repeat indicators in
	 * their off state.
	 */
	private int inactiveIconColor;
	/**
	 * serviceBound is set once connected; serviceBinding marks a bind in flight so onStart does
	 * not call bindService twice.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareOption;
	private boolean showShareAction;
	/**
	 * Visibility the blinker will apply on its next tick.
	 */
	private boolean timeBlinkVisible;
	private final Handler handler;
	private int displayRotation;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed once by
	 * onServiceConnected or refreshList.
	 */
	private int autoPlayTrack;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer timeBlinker;
	private Runnable progressRunnable;

	/**
	 * Sets the sentinel defaults (-1 for none) and builds the service connections, the blink
	 * callback and the progress poller, all of which read and write the activity's fields.
	 */
	public Audio559545() {
		this.appLabelId = -1;
		this.pendingRequestCode = -1;
		this.pendingRequestTrack = -1;
		this.playerMode = PlayerMode.STREAM;
		this.toast = null;
		this.defaultIconColor = 0xdfffffff;
		this.inactiveIconColor = 0xdfffffff;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.showRingtoneOption = true;
		this.showNotificationOption = true;
		this.showAlarmOption = true;
		this.showShareOption = true;
		this.showShareAction = true;
		this.timeBlinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// After connecting the UI is refreshed, the time blinks if playback is paused, and the
		// playlists are reconciled: a non-empty service playlist matching ours is adopted, an
		// empty or missing one is replaced by ours, and a non-matching one is left alone.
		this.serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				updateServiceUi();
				if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused) {
					startBlinking();
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Adopt the service's copy of this playlist so both share the same state
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							// startIndex 0 and autoStart false are set whenever this screen hands
							// a playlist to the service, so nothing starts until a play intent
							// arrives.
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					// A track requested by the launch intent takes precedence over doRefresh; both
					// are cleared so the start happens only once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						doRefresh = false;
					} else if (doRefresh) {
						playTrack(0);
						doRefresh = false;
					}
				}
				// Runs after a possible playlist swap so the indicators reflect the modes now in
				// effect.
				updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				// The shared cache file is selected first and this screen's own cache file is
				// merged into it; mergeCache depends on that selection.
				cacheBound = true;
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeCache("Audio559545_cache.dat");
				// The cache records are then reconciled with the playlist and the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio559545.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				cacheBound = false;
				// Drops pendingLoader so nothing keeps using it against a disconnected service.
				pendingLoader = null;
			}
		};
		// Toggles the current time label on and off while playback is paused
		this.timeBlinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Alternates between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the label's
				// space so the surrounding controls do not shift.
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});
		// Polls the service position once a second and reposts itself only while playing, so the
		// loop ends on pause or stop; updateServiceUi starts it. A position of -1 is treated as
		// unknown and shown as 0:00.
		this.progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * A color of -1 means derive the icon color from the toolbar theme; if that theme does not
	 * resolve, defaultIconColor keeps its previous value. The adjusted inactiveIconColor is then
	 * computed from it, and every control found is tinted with SRC_IN so only the icon shape takes
	 * the color.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				defaultIconColor = color;
			}
		} else {
			defaultIconColor = color;
		}
		inactiveIconColor = defaultIconColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultIconColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(defaultIconColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(defaultIconColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Builds the share text for an item, wrapped in the listening_to string. Title "Song" with
	 * artist "A" and year "2001" gives "Song (A, 2001)"; with album "B" and year "1999" only, it
	 * gives "Song (B, 1999)". When the item has a url it is appended after a space; with no title
	 * the url stands alone, and with neither the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
			} else if (audioItem.url != null && audioItem.url.length() > 0) {
				text = audioItem.url;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * API 23 and later need the runtime WRITE_SETTINGS grant; earlier versions need no such grant,
	 * so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isCellularPhone() {
		// A missing TelephonyManager is treated as a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request, then checks external storage permission. Without it, either a rationale
	 * dialog or the system request follows, and onRequestPermissionsResult finishes the job under
	 * the same request code. With it, request codes map to sound types 1→1, 2→2 and 3→4, the
	 * values getSoundTypeName accepts, and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int track) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// -2 is the negative button and -1 the positive one; only the positive
						// answer keeps the pending request and asks the system, using the stored
						// request code.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio559545.this.pendingRequestCode = -1;
								Audio559545.this.pendingRequestTrack = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio559545.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio559545.this.pendingRequestCode);
								return;
							default:
								Audio559545.this.pendingRequestCode = -1;
								Audio559545.this.pendingRequestTrack = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio559545.this.pendingRequestCode = -1;
						Audio559545.this.pendingRequestTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(track, 1);
					break;
				case 2:
					setAsSound(track, 2);
					break;
				case 3:
					setAsSound(track, 4);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingRequestTrack = -1;
		}
	}

	/**
	 * The positive answer opens the system write-settings screen for this package with request
	 * code 50; onActivityResult checks the grant and resumes through setRingtoneWithPermission.
	 * The pending fields stay set while the user is away.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio559545.this.pendingRequestCode = -1;
						Audio559545.this.pendingRequestTrack = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.BelleLor.sansinternet"));
						Audio559545.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio559545.this.pendingRequestCode = -1;
						Audio559545.this.pendingRequestTrack = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio559545.this.pendingRequestCode = -1;
				Audio559545.this.pendingRequestTrack = -1;
			}
		});
	}

	/**
	 * The same click listener is attached for both buttons and tells them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queuing another
	 * toast; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Only the type codes 1, 2 and 4 are valid; any other value throws, and every caller passes
	 * one of those three.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is passed on as the
	 * accepted age, with one day (86,400,000 ms) being the value normally used. The answer arrives
	 * as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.BelleLor.sansinternet.Audio559545.PlaylistManager.action.LOAD", null, this, Audio559545_PlaylistManager.class);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", "Audio559545_playlist.json");
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.BelleLor.sansinternet.Audio559545.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio559545_PlaylistManager.class);
		// The builder is handed to the manager through the static setPendingPlaylist before the
		// service starts, because the intent only carries resource ids; the manager saves the
		// result and replies with PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio559545/playlist_999985_503402_559545";
		builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio559545_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559545_track_files);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559545_track_titles);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559545_track_descriptions);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559545_track_types);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", "Audio559545_playlist.json");
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh indicator, or defers it until the menu exists.
		updateRefreshMenu();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.BelleLor.sansinternet.Audio559545.PlaylistManager.action.SAVE", null, this,
				Audio559545_PlaylistManager.class);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", "Audio559545_playlist.json");
		// The playlist to save travels through the same static handoff as in expandPlaylist, so it
		// must be set before startService.
		Audio559545_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Marks the track current locally, then, only if the adapter has an item at that index and a
	 * service exists, hands the playlist over and sends a play intent carrying the index.
	 * startService keeps the service running beyond the binding. If not bound yet it binds, and
	 * onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the title view to be looked up again on the next title update.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateServiceUi();
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll row saved by savePlaylistState. A pending auto-play index or doRefresh starts
	 * playback only when the service is active, or paused on a different playlist; both flags are
	 * cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559545));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean matches = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (doRefresh) {
			boolean matches = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
				playTrack(0);
			}
		} else {
			return;
		}
		doRefresh = false;
	}

	private SharedPreferences getModePreferences() {
		// Modes live in a named preference file rather than this activity's own preferences, under
		// the keys REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			// Defaults to OFF when nothing is stored; valueOf throws if the stored name is not a
			// RepeatMode constant. The playlist and service fallbacks below apply only when
			// preferences are unavailable.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			// Same scheme as getRepeatMode, defaulting to SEQUENTIAL, with the playlist's and then
			// the service's mode as fallbacks.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0 so refreshList scrolls to the
			// top.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// may be killed.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when a service exists and its playlist matches this screen's playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean cachedFileExists(String url) {
		// The string is turned into a file path by the cache service and only that path's
		// existence is checked; null, empty or no cache service gives false.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getCachePath(url)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's playlist is our current playlist, the index transfer is
				// skipped and only the state is copied; when it does not match the new playlist,
				// nothing is handed over at all.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item; otherwise the item is looked up in the new playlist, first by identity
					// and then by url. For example, index 3 pointing elsewhere, item not found,
					// url not found gives -1, which isValidIndex rejects, leaving the new
					// playlist's index untouched.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets the new playlist report the service's playback state to
				// the list rows.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Requires mounted external storage, a playlist and a valid item; live streams are refused,
	 * and a ringtone is refused on devices that are not phones. The item, its playlist folder and
	 * the sound type go to SetRingtoneService; each refusal shows a long toast.
	 */
	private void setAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!isCellularPhone() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Reached only when external storage is not mounted.
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private boolean isQueryableUrl(String url) {
		// False for a null url or for the url remembered as having returned no metadata.
		if (url == null || url.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Clears the task and pending item first so saved state will not restart the fetch, then posts
	 * to the handler so the dialogs are changed on the main thread. The progress dialog is
	 * removed, the trackInfo fields are filled and dialog 2 is shown; onPrepareDialog turns the
	 * fields into views. With metadata, the stream name follows the title after a blank line and
	 * the status lines list online state, listeners and bitrate.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcastText = "";
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						trackInfoTitle = audioItem.title;
					} else {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = trackMetadata.getTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getTitle() : audioItem.title;
						shoutcastText = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.totalListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isQueryableUrl(audioItem.url);
				}
			});
		}
	}

	/**
	 * Drops the finished fetch, as showTrackInfo does before filling the fields.
	 */
	void resetTrackInfo() {
		currentTask = null;
		pendingItem = null;
	}

	/**
	 * Starts the filled-in track info at its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the trackInfo fields in the track info view when that view exists; a section with an
	 * empty field is hidden (8), as onPrepareDialog does.
	 */
	void updateTrackInfoDialog() {
		if (trackInfoView == null) {
			return;
		}
		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
		}
		int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
				{R.id.album_heading, R.id.album_line, R.id.album_text}, {R.id.year_heading, R.id.year_line, R.id.year_text},
				{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
				{R.id.description_heading, R.id.description_line, R.id.description_text}};
		String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		for (int i = 0; i < sections.length; i++) {
			int visibility = (texts[i] == null || texts[i].length() <= 0) ? View.GONE : View.VISIBLE;
			for (int id : sections[i]) {
				View view = trackInfoView.findViewById(id);
				if (view != null) {
					view.setVisibility(visibility);
				}
			}
			TextView text = (TextView) trackInfoView.findViewById(sections[i][2]);
			if (text != null && visibility == View.VISIBLE) {
				text.setText(texts[i]);
			}
		}
	}

	private void startBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopBlinking() {
		if (timeBlinker != null && currentTimeView != null) {
			// Stopping also forces the label visible so it is not left hidden mid-blink; nothing
			// happens while the label view is missing.
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// The seek bar is looked up if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is set even when no view is found, so saved state and later comparisons still
		// see the text.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this screen's playlist; exactly one of the two buttons is
		// visible and the other is GONE (8).
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With a menu item the refresh indicator is applied now and refreshing cleared; without one
	 * refreshing is set so onCreateOptionsMenu repeats this call once the item exists.
	 */
	private void updateRefreshMenu() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		this.refreshing = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Clears refreshing as well, so a menu built later does not restart the indicator.
		this.refreshing = false;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SEQUENTIAL shows the shuffle icon in the off color; SHUFFLE keeps the current
			// drawable and uses the on color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveIconColor;
					break;
				case SHUFFLE:
					color = this.defaultIconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates our playlist and the service's playlist; the service's list is shuffled separately
	 * only when isSame does not report it as ours. The choice is then shown, persisted to the mode
	 * preferences and announced by toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			// OFF uses the off color; ONE_TRACK and ALL_TRACKS end with the on color, and
			// ONE_TRACK also switches to the repeat-one icon.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveIconColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.defaultIconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.defaultIconColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service, the local playlist, the indicator and the stored preference are all updated, so
	 * the mode survives recreation and reaches the running player.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIndicators() {
		// Reflects the stored modes, or their fallbacks, in both indicators.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Re-finds the seek bar each time. When this playlist is not the one playing, every control
	 * goes idle and the title shows no-track. Otherwise the seek bar is enabled and sized from the
	 * duration, title, position and total time are set, polling starts if playing, and a listener
	 * forwards user drags to the service.
	 */
	private void updateServiceUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached yet or it shows nothing or
					// no-track, so text set by broadcasts, such as an error message, is not
					// overwritten.
					if (titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 is unknown and is shown as 0:00.
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The first poll is scheduled here, replacing any pending one so only one
						// loop runs; progressRunnable reschedules itself while playback continues.
						this.seekBar.removeCallbacks(this.progressRunnable);
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// fromUser filters out setProgress calls from polling and broadcasts,
						// which would otherwise seek the player back to where it already is.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids become action codes in onContextItemSelected (6 info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share) and the item id carries the track index. The ringtone entry appears only
	 * on phones.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtoneOption && isCellularPhone()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationOption) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmOption) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareOption) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio559545_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared resolver with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used by requestWriteSettingsPermission; with the grant the stored
		// sound request resumes, without it the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestTrack != -1) {
					setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestTrack);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current index to the service (0 without a playlist) after handing over the
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they just move the local selection and redraw the list, and without a playlist they show an
	 * error toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two orders; the repeat button cycles OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					return;
			}
		}
	}

	/**
	 * The item id is the track index and the group id selects the action; -1 and unknown groups go
	 * to the superclass. Group 6 records the item and shows progress dialog 3, whose preparation
	 * starts the metadata fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Sound actions first make sure the system-settings grant exists, then go through
			// storage permission inside setRingtoneWithPermission.
			case 1:
				if (this.showRingtoneOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (this.showNotificationOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (this.showAlarmOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (this.showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String nowPlayingText = buildNowPlayingText(item);
							if (nowPlayingText.length() == 0) {
								// Falls back to the app label when the built text is empty.
								nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Builds a PendingIntent that starts AudioService on this track, carrying playlist id,
			// manager prefix, title and a nested PendingIntent that reloads the saved playlist,
			// then asks the cache to download and fire it. Fresh request codes from IdGenerator
			// keep these PendingIntents from matching and replacing earlier ones.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.BelleLor.sansinternet.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio559545_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.BelleLor.sansinternet.extra.TITLE", title);
						}
						Intent loadIntent = Audio559545_PlaylistManager.buildLoadIntent(this, "Audio559545_playlist.json");
						playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// Without a bound cache service the same download is requested by intent,
						// carrying the autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.url, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.BelleLor.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Plain download with no autoplay, by direct call or by intent.
						if (audioCacheService != null) {
							audioCacheService.download(item.url);
						} else {
							Intent downloadIntent = new Intent("com.BelleLor.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service plays this playlist and canPlay accepts
				// the index.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Restart seeks to 0 and resets the stored progress when this track's playlist is
			// playing; otherwise only the stored progress is reset. The list redraws only when
			// something was changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						// Deletes the cached copy directly or, without a bound cache service, by a
						// DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(item.url);
						} else {
							Intent deleteIntent = new Intent("com.BelleLor.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", item.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved dialog and title state,
	 * reads the auto-play index, then picks the playlist source. When the manager is idle, an
	 * expandable playlist is loaded asynchronously and a fixed one is built from resources and
	 * shown at once; when the manager is busy, its broadcast will deliver the playlist.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio559545_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			// If the stub inflates nothing it is hidden with GONE (8).
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appLabelId == -1) {
			this.appLabelId = AppLabels.getLabelId(this);
		}
		boolean trackInfoPending;
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			// The bundle keys must match those written in onSaveInstanceState.
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A pending fetch also counts as showing track info for the load's age argument below.
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshing = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.doRefresh = false;
		if (!Audio559545_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio559545_track_types, R.array.Audio559545_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// The usual one-day age is replaced by 0 when track info was showing or being
				// fetched before recreation.
				loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio559545/playlist_999985_503402_559545";
				builder = builder.addTracks(this, R.array.Audio559545_track_files, R.array.Audio559545_track_titles, R.array.Audio559545_track_descriptions, R.array.Audio559545_track_types);
				builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				this.playlist = builder.build();
				refreshList();
			}
		} else {
			if (bundle == null) {
				// Both flags get the same value from one isExpandable check.
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio559545_track_types, R.array.Audio559545_track_files);
			}
			if (Audio559545_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColor to derive colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is the track info dialog; its inflated view is kept for onPrepareDialog and
	 * dismissal clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
	 * cancellation aborts the running fetch and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Share stays on the toolbar.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists that can be refreshed; a refresh indicator
		// requested earlier is applied now that the item exists.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshing) {
				updateRefreshMenu();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdsHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Unbinding happens in onStop; here only the fetch is cancelled and the service reference
		// dropped.
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// Share text comes from the service's current track, title plus url, when it has
				// one; otherwise from the local current item; failing both, from the app label.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll row, player state and current index are saved on every pause so refreshList can
		// restore the list position.
		savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section's heading, divider line and text are hidden (8) when its field is empty and
		// shown (0) otherwise.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
						// The description section comes last, so returning here skips nothing.
						return;
					}
					return;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting defers the scroll until the dialog's content is laid out, so the
						// saved offset is applied to the full text.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			// A live stream is queried with StreamStatusTask unless its url is the remembered
			// bad one, which shows empty info at once. An asset is read through an
			// AssetMetadataTask; anything else goes to MetadataFetchTask by url. Every path ends
			// in showTrackInfo.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isQueryableUrl(item.url)) {
						this.pendingItem = item;
						StreamStatusTask.StreamStatusListener listener = new StreamStatusTask.StreamStatusListener() {
							@Override
							public void onTrackResolved(TrackMetadata trackMetadata) {
								// Remember the stream that returned no metadata so it is not queried again
								if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
									lastBadHtml = item.url;
								}
								showTrackInfo(item, trackMetadata);
							}
						};
						StreamStatusTask task = new StreamStatusTask(listener);
						this.currentTask = task;
						task.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo trackMetadata) {
						showTrackInfo(item, trackMetadata);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					this.currentTask = task;
					try {
						String url = item.url;
						String folder = this.playlist.folder;
						// Asset paths are the playlist folder and the url joined by "/", or the
						// url alone when the folder is empty, e.g. "folder" and "track.mp3" give
						// "folder/track.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.currentTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				MetadataFetchTask task = new MetadataFetchTask(listener);
				this.currentTask = task;
				task.execute(new String[]{item.url});
				return;
			}
			// No item to fetch, so the progress dialog is removed on the next loop turn.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the current shuffle and repeat modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result, as from a cancelled request, counts as
				// denial. Codes map to sound types as in setRingtoneWithPermission, with 3
				// becoming 4, and the pending request is always cleared afterwards.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingRequestTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingRequestTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingRequestTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed: an EXPANDED status triggers a new
		// expansion, a SAVED status reloads with the one-day age.
		if (this.playlistExpandable) {
			AdsHelper.resume();
			PlaylistStatus status = Audio559545_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the dialog scroll offset is read from the live view
	 * when the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshing);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player mode, binds the playback service with a START intent unless bound or
	 * already binding, binds the cache service, and registers the three receivers once each on
	 * the local broadcast manager. updateServiceUi then shows the idle state until the connection
	 * arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerMode(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.BelleLor.sansinternet.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		if (this.audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.BelleLor.sansinternet.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.BelleLor.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.BelleLor.sansinternet.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.BelleLor.sansinternet.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.BelleLor.sansinternet.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.BelleLor.sansinternet.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.BelleLor.sansinternet.Audio559545.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		updateServiceUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A manager-backed playlist is saved when leaving, unless the manager is already saving.
		if (this.playlistExpandable && !Audio559545_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Reverses onStart: the task is cancelled, the service unbound and the receivers
		// unregistered, so no broadcast reaches this screen while stopped.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		unbindService(this.cacheConnection);
		this.cacheBound = false;
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// -1 means no background swatch, leaving the control bar color unchanged; the icon color
		// is still passed on, where -1 means derive it from the theme.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
