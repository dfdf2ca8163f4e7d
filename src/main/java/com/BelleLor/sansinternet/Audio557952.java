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
import android.media.RingtoneManager;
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
 * Activity for this playlist screen; it listens to its own buttons, to row clicks from
 * PlaylistAdapter and to the adapter's request to build a row's context menu.
 */
public class Audio557952 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar's refresh item, kept only while the menu has one; null before
	 * onCreateOptionsMenu runs or when the playlist is not expandable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made while refreshMenuItem was still null;
	 * onCreateOptionsMenu applies it once the item exists, and it is saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh item
	 * altogether.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it, and it
	 * is saved so the dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list; it may still be null while the playlist manager is loading
	 * it, so every user of it checks first.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheBinder;

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * One Toast is reused by showToast so quick successive messages replace each other instead of
	 * queuing.
	 */
	private Toast toast = null;

	/**
	 * Tint for active controls; applyThemeColors overwrites this start value from the toolbar
	 * theme or a given color.
	 */
	private int primaryColor = 0xDFFFFFFF;

	/**
	 * Tint for shuffle and repeat when their mode is off; applyThemeColors derives it from
	 * primaryColor.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set in onServiceConnected; serviceBinding marks a bindService call whose
	 * connection has not arrived yet, so onStart does not bind twice and onStop unbinds even a
	 * pending bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the row context menu actions and the toolbar Share item; each is checked again
	 * when the chosen item is handled.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareMenu = true;

	/**
	 * Visibility the blink runnable gives the current-time view on its next tick; it flips every
	 * tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the UI thread; task callbacks
	 * use it to touch dialogs and fields safely.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;

	// Track to play once the service is connected, or -1.
	private int autoPlayTrack = -1;

	// The playlist may be loaded after the ServiceConnection is made, so check for
	// playlist != null when the service connection is made.
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs once the player service binds. It refreshes the controls, restarts the blink if
		// this list is paused, then reconciles the two playlists: a non-empty service list that
		// isSameAs the local one replaces the local one, an empty or absent service list is
		// replaced by the local one, and a non-empty unrelated service list is left untouched.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the service is read from its reference
			// and may be null, which every later step checks.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackControls();
			isDebugLogging();
			// Synchronize the blinking time with the current player state.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Get the current playlist from the service.
			if (playlist != null && audioService != null) {
				// Taking the service's instance lets the list show the service's current track and
				// state rather than a stale local copy.
				final Playlist update = audioService.getPlaylist();
				if (update != null && update.size() != 0) {
					if (playlist.isSameAs(update)) {
						playlist = update;
						// startIndex is reset to 0 on every hand-over in this class, and
						// shouldAutoStart returns false, so the service is told not to start
						// playing by itself.
						audioService.startIndex = 0;
						audioService.setAutoStart(shouldAutoStart());
						shouldAutoStart();
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(update);
						}
					}
				} else {
					// The service has no usable playlist, so it gets this activity's list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(shouldAutoStart());
				}
				shouldAutoStart();

				// An AutoPlayTrack extra from the launching intent wins over refreshOnResume; each
				// request is consumed by setting it back, so it plays only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshOnResume = false;
				} else if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * True between the cache service's connect and disconnect callbacks.
	 */
	private boolean cacheBound;

	/**
	 * When the cache service binds, it selects the shared cache file, merges this screen's own
	 * cache file into it, and then starts a CacheSyncTask; the task needs cacheService, so it is
	 * started only here, after the field is set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// selectFile comes before mergeCache so the merge goes into the chosen file.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio557952_cache.dat");
			// A new task per connection; onStop cancels and drops it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio557952.this;
			cacheSyncTask.execute();
			shouldAutoStart();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinder = null;
			shouldAutoStart();
		}
	};

	private AudioCacheService cacheService;

	/**
	 * View references are looked up lazily and cached; onStop nulls trackTitleView and seekBar so
	 * they are found again after restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * the null checks make both steps happen once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Toggles the visibility of the current time while blinking.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// Each tick sets the current-time view to blinkVisible and then flips the flag, so the
		// time alternates between shown and hidden while paused.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the player position into the seek bar and time label, then reposts itself every 1000
	 * ms while the service reports playing; it stops itself once playback stops.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			// Nothing to read without a bound service, and no repost happens, so the loop ends.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				final int position = audioService.getPosition();
				// -1 means the service has no position; the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// updatePlaybackControls removes pending copies before posting, so only one loop
				// runs at a time.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000L);
				}
				return;
			}
			isDebugLogging();
		}
	};
	/**
	 * Local broadcasts only; the three receivers are registered on this manager in onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Held so onStop can cancel the sync that cacheConnection started.
	 */
	private Audio557952.CacheSyncTask cacheSyncTask;
	/**
	 * Last non-default toolbar color, also used as the music controls' background.
	 */
	private int toolbarColor;

	/**
	 * Row tap: a negative index is ignored, anything else plays that row through playTrack.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Each item is added with the row position as its item
	 * id and the action as its group id, so onContextItemSelected can read both from the MenuItem.
	 * An invalid position yields an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);

				// Track info is offered only when the row has an item; otherwise the generic title
				// is used.
				menu.add(TRACK_INFO_ITEM_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item also needs a phone radio; a device with PHONE_TYPE_NONE never sees
			// it.
			if (showRingtoneAction && hasTelephony()) {
				menu.add(RINGTONE_ITEM_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				menu.add(NOTIFICATION_ITEM_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				menu.add(ALARM_ITEM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(SHARE_ITEM_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Title and type passed to the analytics hooks of AndromoActivity.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio557952_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Answered by the static ParentResolver for the "material" parent.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Handles the return from the system "Modify system settings" screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted, the stored sound request
	 * is replayed through requestRingtonePermission; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
		case ANDROID_USER_PERMISSION_REQUEST_CODE: {
			// Both pending values must be set, since -1 in either means there is nothing to
			// replay.
			if (canWriteSettings()) {
				// Redo the pending request.
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Clear the pending request.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		}
		// Other request codes, and this one after handling, still reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player buttons by view id. Play, pause and stop go to the service as intents;
	 * previous and next go to the service only when it is playing this list, otherwise they move
	 * the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		// Play first hands this list to the service, then asks it to play the list's current index
		// (0 when there is no list).
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", index);
				intent.putExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// The service handles previous itself when this list is the one playing.
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Not playing this list: only the selection moves, so the list is redrawn to show
				// it.
				playlist.previous();
				final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode also becomes
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A sound request waiting on a permission: the request code (1, 2 or 3) and the row index; -1
	 * in both means none. Every dialog outcome and permission result resets them.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Runs a row context action. The item id is the row index set in onCreateItemContextMenu, and
	 * the group id selects the action. Groups handled here return true even when a guard skips the
	 * action; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		// An item id of -1 carries no row, so it is left to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case RINGTONE_ITEM_ID:
			if (showRingtoneAction) {
				// Setting a sound needs the system-settings write permission first (granted by
				// default below Android M); without it the user is sent through
				// requestWriteSettingsPermission, which replays this request on return.
				if (canWriteSettings()) {
					requestRingtonePermission(PHONE_SOUND_PERMISSION_REQUEST_CODE, index);
				} else {
					requestWriteSettingsPermission(PHONE_SOUND_PERMISSION_REQUEST_CODE, index);
				}
				return true;
			}
			break;
		case NOTIFICATION_ITEM_ID:
			if (showNotificationAction) {
				if (canWriteSettings()) {
					requestRingtonePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
				}
				return true;
			}
			break;
		case ALARM_ITEM_ID:
			if (showAlarmAction) {
				if (canWriteSettings()) {
					requestRingtonePermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
				} else {
					requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
				}
				return true;
			}
			break;
		// Share sends the row's "listening to" text, built by buildNowPlayingText, as plain text
		// to any app that accepts ACTION_SEND.
		case SHARE_ITEM_ID: {
			if (showShareAction) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						String listeningTo = buildNowPlayingText(trackItem);
						// Falls back to a "listening to" text naming the app label.
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to,
									AppLabels.getLabel(this, appLabelId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		}
		// Track info stores the row's item in pendingTrackItem and opens the progress dialog;
		// onPrepareDialog of that dialog starts the actual fetch.
		case TRACK_INFO_ITEM_ID:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrackItem = trackItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		case PLAY_TRACK_CONTEXT_GROUP:
		case PLAY_TRACK_GROUP:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// Play from cache: the item is queued for download with autoPlay on, and a PendingIntent
		// to the player service's PLAY action is handed over so playback starts after the
		// download. Live streams and non-cacheable items are skipped.
		case PLAY_CACHED_TRACK_GROUP: {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
					// Queue the item with the cache service; it starts the player once the
					// download completes.
					final boolean playImmediately = false;
					final boolean autoPlay = true;
					// Each PendingIntent gets a fresh request code from IdGenerator, so intents
					// differing only in extras are not merged into one PendingIntent.
					final int queueId = IdGenerator.next();
					final Intent playIntent = new Intent("com.BelleLor.sansinternet.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
							Audio557952_PlaylistManager.getActionPrefix());
					final String title = trackItem.title;
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.BelleLor.sansinternet.extra.TITLE", title);
					}
					// Also pass the intent that reloads the playlist.
					final Intent loadIntent = Audio557952_PlaylistManager.newLoadIntent(this,
							"Audio557952_playlist.json");
					// Carries a PendingIntent that reloads this playlist's JSON file, wrapped as a
					// service PendingIntent with its own fresh request code.
					playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					final PendingIntent pendingIntent = PendingIntent.getService(this, queueId, playIntent, 0);
					if (pendingIntent != null) {
						// With the cache service bound the download is queued directly; otherwise
						// an intent starts the service with the same URL, autoplay flag and
						// PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(trackItem.url, playImmediately, autoPlay, pendingIntent);
						} else {
							// The cache service isn't bound, so start it with a download request.
							final Intent intent = new Intent("com.BelleLor.sansinternet.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", trackItem.url);
							intent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", autoPlay);
							intent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		}
		// This group cancels the item's download; it needs the bound cache service and does
		// nothing without it.
		case QUEUE_TRACK_GROUP: {
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.url);
				}
			}
			return true;
		}
		// Plain download without autoplay; live streams and non-cacheable items are skipped.
		case DOWNLOAD_TRACK_GROUP:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(trackItem.url);
					} else {
						// The cache service isn't bound, so start it.
						final Intent intent = new Intent("com.BelleLor.sansinternet.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", trackItem.url);
						intent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		// Removes the item's cached copy, directly or by starting the cache service with a DELETE
		// intent.
		case DELETE_TRACK_GROUP:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteFromCache(trackItem.url);
					} else {
						// The cache service isn't bound, so start it.
						final Intent intent = new Intent("com.BelleLor.sansinternet.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", trackItem.url);
						startService(intent);
					}
				}
			}
			return true;
		// Pause and stop act only when the service plays this list and the row is its current
		// track; otherwise nothing is sent.
		case PAUSE_TRACK_PLAYER_GROUP: {
			if (audioService != null && playlist != null) {
				// Turning off auto-start keeps the service from resuming on its own after this
				// explicit pause.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		}
		case STOP_TRACK_PLAYER_GROUP: {
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		}
		// Rewind seeks to 0 when the row is the playing track and also resets the cached progress
		// for the row's URL; for any other row only the cached progress is reset. The list is
		// redrawn only if something changed.
		case REWIND_TRACK_PLAYER_GROUP: {
			boolean listChanged = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(index), 0);
					}
					listChanged = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUrl(index), 0);
					listChanged = true;
				}
				if (listChanged) {
					final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		// Guarded groups that did nothing still report the item as handled.
		return true;
	}
	/**
	 * Builds the screen: inflates the compact controls, wires buttons, sets up the list, restores
	 * saved dialog and refresh state, reads the AutoPlayTrack extra and then either asks the
	 * playlist manager to load the playlist or builds a fixed one at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio557952_activity_title);

		// Set up the compact music controls.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The stub may already be gone after inflation, in which case findViewById returns null
		// and this step is skipped.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout file.
			musicControls.setInflatedId(View.NO_ID);
			final View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The buttons may have been looked up before; they are found once and then reused.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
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

		// The layout must contain R.id.recycler; the next lines use it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app label id has not been looked up yet.
		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		// Set when the info dialog or a pending info fetch existed before recreation; it later
		// forces a max age of 0 for the playlist load.
		boolean showingTrackInfoBeforeRotate = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfoBeforeRotate = showingTrackInfo;

			// Keys read here match those written in onSaveInstanceState, so renaming one side
			// breaks the restore.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfoBeforeRotate = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Scroll offset of the description, restored into the dialog by onPrepareDialog.
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			// Restores the status line as the track title.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh state survives recreation so the progress icon and refresh item come back.
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the intent has the AutoPlayTrack extra, play the given track on startup.
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// refreshOnResume starts false on each creation.
		refreshOnResume = false;
		// If the playlist hasn't been loaded into the static playlist manager,
		// load it or build it from the resources.
		if (!Audio557952_PlaylistManager.isLoading(this)) {
			// Expandable playlists are loaded or expanded by the playlist manager; fixed ones are
			// built right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio557952_track_types,
					R.array.Audio557952_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Expire the saved playlist after 24 hours.
				final long expirePlaylist = 24 * 60 * 60 * 1000;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the max age drops to 0 when the
				// track-info dialog was showing before recreation.
				final long maxAge = showingTrackInfo || showingTrackInfoBeforeRotate ? 0 : expirePlaylist;
				loadPlaylist(maxAge);
			} else {
				// The playlist items are fixed, so build it now and display it.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Fixed id string that the expander and expandPlaylist both use for this playlist.
				expander.id = "Audio557952/playlist_999985_503402_557952";
				final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio557952_track_files,
						R.array.Audio557952_track_titles, R.array.Audio557952_track_descriptions,
						R.array.Audio557952_track_types);
				// Modes come from the shared preferences, so the rebuilt list keeps the user's
				// shuffle and repeat choice.
				tracks.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				// The fixed list is built and shown at once; no manager broadcast follows for it.
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation the saved flags are kept; otherwise they are recomputed from the
			// resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio557952_track_types,
						R.array.Audio557952_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio557952_PlaylistManager.isLoading(this)) {
				// The playlist is currently being expanded or loaded. Put up the progress icon.
				showRefreshProgress();
			}
		}

		// Hardware volume keys then adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add or exclude content ads.
		AdsHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display may be null, in which case displayRotation stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}
	/**
	 * Creates the two managed dialogs: the track-info dialog, whose content onPrepareDialog fills
	 * in, and an indeterminate progress dialog shown while track info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
			// Inflate the dialog. It is filled in by onPrepareDialog.
			final LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			final Dialog dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							// Both OK and cancel clear the flag, so the dialog is not rebuilt
							// after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			return dialog;
		}
		case GETTING_TRACK_INFO_DIALOG_ID: {
			// Put up the progress dialog.
			final ProgressDialog dialog = new ProgressDialog(this);
			// The progress dialog waits without a known end.
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling stops the running fetch, forgets the pending item and removes the dialog
			// so it is created fresh next time; with no running task nothing happens.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}
	/**
	 * Inflates the options menu, keeps or removes Share depending on showShareMenu, and keeps or
	 * removes Refresh depending on needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			// Set up the Share item.
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. refreshProgressPending holds a
		// progress request made before the menu existed, and it is applied here.
		if (needRefreshAction) {
			// The refresh item is kept for showRefreshProgress and hideRefreshProgress; a pending
			// progress request is applied now that it exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload receives the inflater and the menu, with false as its third
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Add or exclude content ads.
		AdsHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the track-info fetch and drops references to the pending item and service before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions: share, refresh, stop and the shuffle and repeat submenus; anything
	 * not returned early goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Always answers with the "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.share: {
			String listeningTo = "";
			// While the service has a track, the share text comes from the service's title and,
			// for shareable items, the URL; otherwise the local current item is used.
			if (audioService != null && audioService.hasTrack()) {
				final String trackTitle = audioService.getTitle();
				if (trackTitle != null && trackTitle.length() > 0) {
					// Don't share the "No Track" message.
					if (!trackTitle.equals(getString(R.string.no_track))) {
						// A title equal to the "no track" text is not shared.
						listeningTo = getString(R.string.listening_to, trackTitle);
					}
				}
				final AudioItem trackItem = audioService.getCurrentItem();
				// Title "Song" with URL u gives "listening to Song" followed by a space and u;
				// with no usable title only u is used.
				if (trackItem != null && trackItem.isShareable()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += trackItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Local fallback goes through buildNowPlayingText.
				final AudioItem trackItem = playlist.getCurrentItem();
				listeningTo = buildNowPlayingText(trackItem);
			}
			// Nothing to share names the app label instead.
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			return true;
		}
		// Refresh saves scroll and track position first, then asks the manager to expand the
		// playlist again.
		case R.id.refresh: {
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		// The shuffle items break rather than return, so the superclass also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The repeat items act only with a loaded playlist; otherwise they fall through to the
		// superclass.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll and track position on each pause and clears the configuration-change mark.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Refreshes a managed dialog before it shows. For track info it fills each section and hides
	 * empty ones; for the progress dialog it starts the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
			// Content is filled in only while the flag is set and the inflated view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(text);
				}
				// Each section follows the same rule: heading, divider and text are all visible
				// when the text is non-empty, and all gone otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scroll to the last description scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll runs after the view is laid out; an earlier
						// scrollTo could be clamped before the text has its height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		// Starts the fetch for pendingTrackItem: stream status for live streams, asset metadata
		// for bundled files, or a web metadata fetch. Each path ends in showTrackInfo, which
		// closes the progress dialog.
		case GETTING_TRACK_INFO_DIALOG_ID: {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams are queried for stream status only when their URL differs from
				// lastBadHtml; otherwise a title-only info is shown at once.
				if (trackItem.type.isLiveStream()) {
					if (isNewErrorHtml(trackItem.url)) {
						pendingTrackItem = trackItem;
						final StreamStatusTask.StreamStatusListener streamListener = new StreamStatusTask.StreamStatusListener() {
							@Override
							public void onTrackResolved(TrackMetadata metadata) {
								showTrackInfo(trackItem, metadata);
							}
						};
						final StreamStatusTask streamMetadataTask = new StreamStatusTask(streamListener);
						// The task is kept in trackInfoTask so cancelling the dialog or destroying
						// the activity can cancel it.
						trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(new String[] { trackItem.url });
					} else {
						// Show a bare-bones track info, just the title.
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					final TrackInfoCallback metadataListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							showTrackInfo(trackItem, metadata);
						}
					};
					// Bundled assets are read with an AssetFileDescriptor opened from the app's
					// assets.
					if (trackItem.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
						trackInfoTask = assetMetadataTask;
						try {
							// Asset files are relative to the playlist folder.
							final String rawUrl = trackItem.url;
							// A non-empty folder is joined with the URL: folder "audio" and URL
							// "a.mp3" open "audio/a.mp3"; a null or empty folder opens the URL as
							// is.
							String playlistFolder = playlist.folder;
							final String fileUrl;
							if (playlistFolder == null || "".equals(playlistFolder)) {
								fileUrl = rawUrl;
							} else {
								fileUrl = playlistFolder + "/" + rawUrl;
							}
							assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileUrl) });
						} catch (IOException e) {
							// On a failed open the fetch state is cleared, and the "unavailable"
							// message runs from the handler after this call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										new Audio557952_TrackInfoUnavailable(Audio557952.this).run();
									}
								});
							}
						}
					} else {
						// The audio item is on the web.
						final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
						// Web items are fetched by URL in the background.
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { trackItem.url });
					}
				}
			} else {
				// Not getting metadata for any track; dismiss the dialog.
				if (handler != null) {
					// No pending item, so the progress dialog is removed; it is posted to run
					// after this prepare call returns.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
			break;
		}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
			if (shuffleModeMenu != null) {
				final Playlist.ShuffleMode thisPlaylistOrder = getShuffleMode();
				final MenuItem item = shuffleModeMenu.findItem(
						thisPlaylistOrder == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {
				final Playlist.RepeatMode thisRepeatMode = getRepeatMode();
				final int id;
				// Any mode other than ALL_TRACKS or ONE_TRACK checks the Off entry.
				switch (thisRepeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				final MenuItem item = repeatModeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Result of a storage permission request; the request codes are the sound request codes passed
	 * by requestRingtonePermission.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] grantResults) {
		switch (requestCode) {
		case PHONE_SOUND_PERMISSION_REQUEST_CODE: {
			// An empty result array means the request was interrupted, and it is treated as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_SOUND_PERMISSION_REQUEST_CODE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		// The pending request is cleared whatever the outcome, including codes this class does not
		// own.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's saved status: EXPANDED expands again, SAVED reloads with a one-day (86,400,000 ms)
	 * max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdsHelper.resume();
			// If the status is EXPANDED, reexpand the playlist.
			final PlaylistStatus playlistStatus = Audio557952_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Expire after 24 hours.
				final long expirePlaylist = 24 * 60 * 60 * 1000;
				loadPlaylist(expirePlaylist);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called as part of a configuration change, so it marks one as in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, track-info and refresh state read back in onCreate; the keys must stay in
	 * step with those reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only when set, so its key is absent otherwise and the
		// restore yields null.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the description scroll position.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog so a rotation keeps the reader's
				// place.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the player and cache services once per start and registers the three local receivers,
	 * then refreshes the controls; the connections arrive later and do the playlist hand-over.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		// Attach the player service to this activity.
		if (!serviceBound && !serviceBinding) {
			// Marked before binding so a second start or a playTrack call does not bind again
			// while the connection is pending.
			serviceBinding = true;
			final Intent intent = new Intent("com.BelleLor.sansinternet.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound together with the player and unbound with it in onStop.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receive the service's broadcasts.
		if (audioReceiver == null) {
			// The service's state, now-playing text, position, track and error broadcasts all go
			// to AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.BelleLor.sansinternet.broadcast.STATE_CHANGED");
			filter.addAction("com.BelleLor.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BelleLor.sansinternet.broadcast.POSITION_CHANGED");
			filter.addAction("com.BelleLor.sansinternet.broadcast.TRACK_CHANGED");
			filter.addAction("com.BelleLor.sansinternet.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		// Receive the ringtone service's broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BelleLor.sansinternet.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Receive the playlist manager's broadcasts.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows a "no track" state until the player connection provides real values.
		updatePlaybackControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services, unregisters every receiver and clears the refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while one is running avoids starting a second SAVE for the same file.
		if (playlistExpandable
				&& !Audio557952_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		// Cancelling stops the sync loop at its next isCancelled check and keeps onPostExecute
		// from redrawing.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The player connection is unbound whether the bind completed or is still pending.
		if (serviceBound || serviceBinding) {
			// Both connections were bound together in onStart, so both are unbound together here.
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Stop receiving events.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropped views are looked up again the next time they are used.
		trackTitleView = null;
		seekBar = null;

		// Also clears a pending progress request, so a stopped screen does not show the spinner
		// when it returns.
		hideRefreshProgress();
	}

	/**
	 * Receives the toolbar palette. A primary color other than -1 also paints the music controls'
	 * background; the dark color then retints the controls through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColorDark);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Supplies the layout the superclass inflates.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Writing system settings needs an explicit grant from Android M on; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Reports whether the device has a phone radio; if the telephony service is missing the answer
	 * is true.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Sets a sound once storage writing is allowed. The request is stored in the pending fields
	 * first so the permission callback knows which row and type to apply. If permission is
	 * missing, a rationale dialog or a system request follows, with the request type as request
	 * code; if granted, the sound is set at once.
	 */
	private void requestRingtonePermission(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		// WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is asked to copy the
		// track.
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// The permission is not granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener saveToFileListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK asks the system again with the stored request type as code; Cancel or
						// any other button drops the pending request.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							// The user already declined this permission once. Ask again now.
							ActivityCompat.requestPermissions(Audio557952.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							break;
						}
						default: {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				};
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				// Cancelling the dialog without a button also drops the request.
				showConfirmDialog(message, saveToFileListener, onCancelListener);
			} else {
				// Post a system permission request; the request type is the request code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		} else {
			// Permission is already granted.
			switch (requestType) {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other
			// code sets nothing.
			case PHONE_SOUND_PERMISSION_REQUEST_CODE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_PERMISSION_REQUEST_CODE:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Done immediately, so nothing is left pending.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the max age in
	 * milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long expireTimeMillis) {
		final Intent intent = new Intent(
				"com.BelleLor.sansinternet.Audio557952.PlaylistManager.action.LOAD",
				null, this, Audio557952_PlaylistManager.class);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", "Audio557952_playlist.json");
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMillis);
		startService(intent);
	}

	/**
	 * URL compared by isNewErrorHtml; a live stream whose URL equals it gets a title-only info
	 * instead of a status query. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; set when the fetch starts and cleared when it ends or is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, kept so it can be cancelled from the dialog or onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Texts shown in the track-info dialog sections; all six survive recreation through the
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description, saved from the live view and restored by a posted
	 * scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Content of the track-info dialog; null until onCreateDialog inflates it.
	 */
	private View trackInfoView;

	/**
	 * Builds the "listening to" text for one item. A non-empty title gets its artist, album and
	 * year in parentheses, joined by ", " and skipping empty parts; a shareable item then gets its
	 * URL after a space. Without a title the URL alone is used.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String text = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				final String artist = trackItem.artist;
				final String album = trackItem.album;
				final String year = trackItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Title "Song", artist "Band", album "Live" and no year give "Song (Band, Live)";
				// with only an album it is "Song (Live)".
				if (hasArtist || hasAlbum || hasYear) {
					// Append the details in parentheses.
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// For a shareable item the text becomes "Song (Band, Live)" plus a space and the
				// URL.
				text = trackItem.isShareable() ? (title.length() > 0 ? title + " " : title) + trackItem.url
						: title;
			} else {
				// No title: the URL stands in for it, and an empty URL leaves the text empty.
				final String uri = trackItem.url;
				if (uri != null && uri.length() > 0) {
					text = trackItem.url;
				}
			}
		}
		// The result is always passed through the listening_to format string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Ends a stream-status fetch. Fetch state is cleared at once; the dialog swap and field
	 * updates are posted to the handler, since the task may call back off the UI thread.
	 */
	void showTrackInfo(final AudioItem selectedTrack, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// In the posted step the progress dialog goes first, then the fields are filled, then
			// the info dialog opens so onPrepareDialog sees the new values.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					// The shared empty metadata instance is compared by identity and means "no
					// stream status".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String lineSep = System.getProperty("line.separator");
						if (metadata.getTitle().length() > 0) {
							// A stream title is shown under the item title, separated by a blank
							// line.
							trackInfoTitle = selectedTrack.title + lineSep + lineSep + metadata.getTitle();
						} else {
							trackInfoTitle = selectedTrack.title;
						}
						// The stream-status lines (online state, listeners, peak, maximum and
						// bitrate) go into the shoutcast section.
						StringBuilder infoString = new StringBuilder();
						infoString.append(getString(
								metadata.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline))
								.append(lineSep)
								.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
										metadata.totalListeners))
								.append(lineSep).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
								.append(lineSep).append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
								.append(lineSep).append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = infoString.toString();
					} else {
						trackInfoTitle = selectedTrack.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied so sections from a previous item are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = selectedTrack.description;
					trackInfoScrollY = 0;
					// The flag must be set before showDialog, because onPrepareDialog fills
					// content only while it is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewErrorHtml(selectedTrack.url);
				}
			});
		}
	}

	/** Drops the finished fetch, as showTrackInfo does first. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** Starts the info dialog's description at the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Shows the trackInfo* fields in the track-info view when it exists; an empty section is hidden. */
	void updateTrackInfoDialog() {
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
				&& trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		// Section texts in the same order as the rows below: artist, album, year, shoutcast,
		// description.
		final String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
				trackInfoDescription };
		final int[][] rows = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
				{ R.id.album_heading, R.id.album_line, R.id.album_text },
				{ R.id.year_heading, R.id.year_line, R.id.year_text },
				{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
				{ R.id.description_heading, R.id.description_line, R.id.description_text } };
		// Each row holds heading, divider and text ids; every id must be present in trackInfoView,
		// since the lookups are used without null checks.
		for (int i = 0; i < rows.length; i++) {
			final boolean shown = texts[i] != null && texts[i].length() > 0;
			for (int id : rows[i]) {
				trackInfoView.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
			}
			((TextView) trackInfoView.findViewById(rows[i][2])).setText(texts[i]);
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL is never new.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Request code for the system settings screen, checked in onActivityResult.
	 */
	private final static int ANDROID_USER_PERMISSION_REQUEST_CODE = 50;
	/**
	 * The sound request codes double as permission request codes, so onRequestPermissionsResult
	 * can tell which sound type was asked for.
	 */
	private static final int PHONE_SOUND_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

	/**
	 * Context menu group ids: with Menu.FIRST equal to 1 these are ringtone 1, notification 2,
	 * alarm 3 and share 4; track info is 6.
	 */
	private static final int RINGTONE_ITEM_ID = Menu.FIRST;
	private static final int NOTIFICATION_ITEM_ID = RINGTONE_ITEM_ID + 1;
	private static final int ALARM_ITEM_ID = NOTIFICATION_ITEM_ID + 1;
	private static final int SHARE_ITEM_ID = ALARM_ITEM_ID + 1;
	private static final int TRACK_INFO_ITEM_ID = 6;

	// Context menu groups of the track list.
	private static final int PLAY_CACHED_TRACK_GROUP = 11;
	private static final int DOWNLOAD_TRACK_GROUP = 12;
	private static final int QUEUE_TRACK_GROUP = 13;
	private static final int PLAY_TRACK_CONTEXT_GROUP = 14;
	private static final int PLAY_TRACK_GROUP = 15;
	private static final int PAUSE_TRACK_PLAYER_GROUP = 16;
	private static final int STOP_TRACK_PLAYER_GROUP = 17;
	private static final int REWIND_TRACK_PLAYER_GROUP = 18;
	private static final int DELETE_TRACK_GROUP = 19;

	/**
	 * Ids of the managed dialogs passed to showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Resource id of the app label, looked up once in onCreate and used in fallback share texts.
	 */
	int appLabelId = -1;
	/**
	 * Finds the total-time label once and reuses it; if the layout lacks it, the call does
	 * nothing.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Plays one row. The local current index moves first, the row's item is read from the adapter,
	 * and the whole list is handed to the service with a PLAY intent carrying the index. Without
	 * an item or a service nothing is sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so an index outside the adapter's list gives no item
		// and plays nothing.
		final AudioItem trackItem = recyclerAdapter != null ? recyclerAdapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces the title view to be looked up again, so updatePlaybackControls replaces the
			// title.
			trackTitleView = null;

			// While the service is not yet bound, the same intent is also used to bind, and the
			// control refresh is left to onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackControls();
		}
	}

	/**
	 * Same lazy lookup as setTotalTime, for the current-time label the blinker toggles.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * When set, the next service connection or playlist refresh plays track 0 once.
	 */
	private boolean refreshOnResume;

	/**
	 * Whether the playlist comes through the playlist manager; it decides loading, saving, restart
	 * refresh and the refresh menu item.
	 */
	private boolean playlistExpandable;

	/**
	 * Instance-state keys shared by onCreate and onSaveInstanceState; AUTO_PLAY_TRACK_EXTRA is the
	 * intent extra holding a row index to play on start.
	 */
	static final String STATUS_TEXT_KEY = "StatusText";

	static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

	/**
	 * The text last set as the track title, saved across recreation and compared with the "no
	 * track" text to decide when the title may be replaced.
	 */
	private String statusText;

	private static boolean shouldRefreshControls() {
		return true;
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Fixed to false, so every setAutoStart(shouldAutoStart()) call tells the service not to start
	 * by itself.
	 */
	private static boolean shouldAutoStart() {
		return false;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int soundNameId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			soundNameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			soundNameId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundNameId);
	}
	/**
	 * Records the text in statusText even when the title view is missing, so it can be restored
	 * after recreation.
	 */
	private void setTrackTitle(final String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. An empty list with this screen's id and current modes is set as the manager's
	 * playlist first; the result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.BelleLor.sansinternet.Audio557952.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio557952_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio557952/playlist_999985_503402_557952";
		expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The manager reads its current playlist statically, so it must be set before the EXPAND
		// intent is started.
		Audio557952_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio557952_track_files);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio557952_track_titles);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio557952_track_descriptions);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio557952_track_types);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", "Audio557952_playlist.json");
		// Saving right after expansion lets the next start load the file instead of expanding
		// again.
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshProgress();
	}
	/**
	 * Puts the current playlist into the list, creating the adapter on first use and otherwise
	 * swapping its playlist. It then restores the saved scroll row and runs any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// Set up the playlist adapter.
			final PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio557952);
			recyclerView.setAdapter(newAdapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the previous scroll position.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// The scroll row was stored as "listIndex" by savePlaybackState; 0 when absent.
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay runs only while the service is preparing, or paused on another playlist, so it
		// does not interrupt this list's own paused or playing track.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !playlistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshOnResume) {
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !playlistPlaying)) {
					playTrack(0);
				}
			} else {
				// Nothing pending, so refreshOnResume is left as is.
				return;
			}
			refreshOnResume = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
	 * preferences used for scroll and track position.
	 */
	private SharedPreferences getSharedAudioPreferences() {
		return getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF when none is stored. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist and service
	 * fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getSharedAudioPreferences();
		Playlist.RepeatMode mode = prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
				: null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme for shuffle, with SEQUENTIAL when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getSharedAudioPreferences();
		Playlist.ShuffleMode mode = prefs != null
				? Playlist.ShuffleMode.valueOf(
						prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Preference key for the shuffle mode; REPEAT_MODE_KEY below holds the repeat mode.
	 */
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Stores the first fully visible row, and with a playlist also its player state name and
	 * current index, in this activity's private preferences.
	 */
	private void savePlaybackState() {
		// Remember the scroll position index.
		if (layoutManager != null) {
			// NO_POSITION, as with an empty list, is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// pauses further.
					prefEditor.commit();
				}
			}
		}
	}
	/**
	 * True only when both sides exist and the service's playlist isSameAs this one; most controls
	 * and broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Swaps the refresh item for a progress view, or records the request until onCreateOptionsMenu
	 * provides the item.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressPending = false;
		} else {
			// Show it once the menu is created.
			refreshProgressPending = true;
		}
	}
	/**
	 * Restores the refresh icon when the item exists and always clears a pending request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Brings the seek bar, times, title and play or pause buttons in line with the service. When
	 * the service is not playing this list everything resets to a "no track" state; otherwise the
	 * bar gets the track's duration and position and the seek loop starts if playing.
	 */
	private void updatePlaybackControls() {
		// Update the playback controls.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without the seek bar in the layout nothing here is updated.
			boolean playlistPlaying = audioService != null && isPlayingCurrentPlaylist();
			if (!playlistPlaying) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					final int totalDuration = audioService.getDuration();
					seekBar.setMax(totalDuration);
					// The service title replaces the current one only when the view had to be
					// looked up again or the title is missing or "no track", so error texts set by
					// broadcasts survive.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						final String trackTitle = audioService.getTitle();
						setTrackTitle(trackTitle);
					}
					final int currentTime = audioService.getPosition();
					String timeText;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					final int trackDuration = audioService.getDuration();
					timeText = trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00";
					setTotalTime(timeText);
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						// Removing first keeps only one seek loop running however often this is
						// called.
						seekBar.removeCallbacks(seekUpdater);
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it plays this list; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							boolean playlistPlaying = isPlayingCurrentPlaylist();
							if (playlistPlaying) {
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
				// The buttons follow the service's playing flag once the rest is set.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager and asks it to write the JSON file; the manager
	 * reads the playlist statically, so it is set just before the SAVE intent.
	 */
	private void savePlaylistFile()
	{
		// Save the UI playlist with whatever options it had.
		final Intent intent = new Intent("com.BelleLor.sansinternet.Audio557952.PlaylistManager.action.SAVE", null,
				this, Audio557952_PlaylistManager.class);
		intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", "Audio557952_playlist.json");
		Audio557952_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Applies a repeat mode to the service, the local playlist, the icon and the stored
	 * preference, then shows the message if it is non-empty.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = getSharedAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the local list and the service's list, updates the icon, stores
	 * the mode and shows the message if given. Switching to SHUFFLE reshuffles the local list each
	 * time.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode playlistOrder, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistOrder;
			if (playlistOrder == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistOrder;
			if (playlistOrder == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when it does not hold the same
				// items as the local list.
				if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistOrder);
		final SharedPreferences prefs = getSharedAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PLAYLIST_MODE_KEY, playlistOrder.name());
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Picks the repeat icon and tint: OFF is the plain icon in the inactive color, ONE_TRACK the
	 * single-track icon in the primary color, ALL_TRACKS the plain icon in the primary color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The theme tint is set first and then replaced by the SRC_IN primary filter
				// applied after the switch.
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current drawable
	 * and tints it with the primary color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener dialogListener,
			final DialogInterface.OnCancelListener dialogCanceler) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(dialogCanceler)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service plays this
	 * list, play otherwise.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean playlistPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Hands the new playlist to the service, keeping the current track if the
	// service is playing the same playlist.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// A service with no playlist simply receives the new one.
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// When the service's list does not equal the current list, the new list is adopted
				// only if it isSameAs the service's list; an unrelated playing list is left alone
				// and nothing is handed over.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept when its item is still the one the service plays;
					// otherwise the service's item is looked up in the new list by item, then by
					// URL.
					int currentlyPlayingTrack = oldPlaylist.getCurrentIndex();
					if (currentlyPlayingTrack == -1 || !AudioItem.areSameItems(
							oldPlaylist.getItem(currentlyPlayingTrack), audioService.getCurrentItem())) {
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentlyPlayingTrack = newPlaylist.indexOf(serviceItem);
							if (currentlyPlayingTrack == -1) {
								currentlyPlayingTrack = newPlaylist.indexOfUrl(serviceItem.url);
							}
						} else {
							currentlyPlayingTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentlyPlayingTrack)) {
						newPlaylist.setCurrentIndex(currentlyPlayingTrack);
					}
				}
				// The new list takes the service's player state, so the rows show the right play
				// status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Updates the activity playlist when the playlist is loaded or re-expanded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to playlist manager results. LOADED and EXPANDED replace the local playlist with
		 * the manager's one, apply the stored modes, sync it to the service and redraw; NOT_LOADED
		 * starts an expansion; ERROR hides the spinner when expanding failed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the local list is replaced, so it reflects whether the service
				// was on the old list or had none.
				boolean playlistPlaying = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));
				// The UI may have changed the shuffle and repeat modes since the playlist
				// was saved.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio557952_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Stored modes override those in the loaded file, since the user may have
					// changed them after the file was written.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the loaded branch saves, so the file picks up the current modes.
					savePlaylistFile();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldRefreshControls();
					updatePlaybackControls();
					isDebugLogging();
					// Synchronize the blinking time with the current player state.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
					shouldAutoStart();
				}
			} else if ("com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved file could be used, so the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistPlaying = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));
				// The UI may have changed the shuffle and repeat modes since the playlist
				// was expanded.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio557952_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldAutoStart();
				}
				// The spinner is hidden even when the manager had no playlist to give.
				hideRefreshProgress();
			} else if ("com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.BelleLor.sansinternet.Audio557952.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String statusText = intent.getStringExtra("com.BelleLor.sansinternet.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra is a PlaylistStatus name; a name that is not a constant
					// makes valueOf throw IllegalArgumentException.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING: {
						hideRefreshProgress();
						break;
					}
					case ERROR_LOADING: {
						break;
					}
					case ERROR_SAVING: {
						break;
					}
					default: {
					}
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from player broadcasts; every broadcast is ignored unless the service
	 * is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked before anything else, so broadcasts about another playlist change nothing
			// here.
			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts about a playlist other than this one.
				return;
			}
			if ("com.BelleLor.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.BelleLor.sansinternet.extra.STATE");
				intent.getIntExtra("com.BelleLor.sansinternet.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlayerState name; a missing or unknown name makes
				// valueOf throw.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				case Playing: {
					shouldRefreshControls();
					updatePlaybackControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				}
				// Stopped resets the seek bar, shows play and clears the title, unless it already
				// reads "no track".
				case Stopped: {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// The empty title is what the NOW_PLAYING_TEXT_CHANGED branch later keeps
					// while stopped.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Preparing: {
					if (audioService != null) {
						final String trackTitle = audioService.getTitle();
						setTrackTitle(trackTitle);
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}
				// Paused shows play and starts the blinking of the current time until a Playing,
				// Stopped or Preparing state stops it.
				case Paused: {
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				}
				default:
					break;
				}
				// Every state change redraws the rows so their play status matches.
				final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.BelleLor.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					final int seekPosition = intent.getIntExtra("com.BelleLor.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					isDebugLogging();
				}
			} else if ("com.BelleLor.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Display the "Now playing" text.
				isNowPlayingTextEnabled();
				final String trackTitle = intent.getStringExtra("com.BelleLor.sansinternet.extra.NOW_PLAYING_TEXT");
				String title;
				if (trackTitle != null && trackTitle.length() != 0) {
					title = trackTitle;
					// Keep the title cleared while the player is stopped.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// While stopped with a non-"no track" title, incoming text is replaced by
						// an empty title so the stopped display stays blank.
						title = "";
					}
				} else {
					// An empty or missing text shows the "no track" message.
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.BelleLor.sansinternet.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.BelleLor.sansinternet.broadcast.ERROR".equals(action)) {
				// Error messages take the title line; a null message leaves it unchanged.
				final String msg = intent.getStringExtra("com.BelleLor.sansinternet.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts, which are received
	 * without further action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.BelleLor.sansinternet.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receiver whose handler only consults shouldAutoStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			shouldAutoStart();
		}
	}

	/**
	 * Ends blinking: the timer is stopped and the time is forced visible.
	 */
	private void stopTitleBlink() {
		// The blinker is stopped only once the current-time view has been looked up.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets position display to the start, looking the seek bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True only with a bound cache service and a non-empty name whose resolved cache path exists
	 * as a file.
	 */
	private boolean isCachedFilePresent(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachePath(filename)).exists();
	}

	/**
	 * Player service from the last connection; null before binding and after onDestroy, so callers
	 * check it.
	 */
	AudioService audioService;

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(final String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		// Created once with empty text, then only retexted and shown again.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Tints the player controls. -1 takes the primary color from the toolbar theme's text color,
	 * any other value is used directly. The inactive color is derived from the primary color when
	 * a toolbar theme exists, otherwise it equals the primary color.
	 */
	private void applyThemeColors(int color) {
		// -1 means: use the toolbar theme's color.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// Starts equal to the primary color, so without a toolbar theme inactive and active look
		// the same.
		inactiveColor = primaryColor;
		// Dim inactive buttons.
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
		// switch them to the primary tint when their mode is on.
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					primaryColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Asks SetRingtoneService to set one row as a ringtone, notification or alarm sound. External
	 * storage must be mounted, the row must exist and not be a live stream, and a ringtone also
	 * needs a phone radio; each failure shows its own toast.
	 */
	private void setAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackToSet = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (trackToSet != null) {
					if (trackToSet.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Devices without a phone radio cannot take a ringtone, but notification
						// and alarm sounds still go ahead.
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, the playlist folder and the sound type;
							// its result comes back as a RINGTONE_SET or ERROR broadcast.
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.AUDIO_ITEM", trackToSet);
							intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the sound request, then asks the user to grant "Modify system settings" by opening
	 * the system screen; onActivityResult replays or drops the stored request when the user
	 * returns.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener writeSettingsListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE: {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
				case DialogInterface.BUTTON_POSITIVE: {
					// Open the system screen for the "Modify system settings" permission.
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data URI names this app's package so the system screen opens on its own
					// entry.
					intent.setData(Uri.parse("package:com.BelleLor.sansinternet"));
					// The result comes back with request code 50 to onActivityResult.
					startActivityForResult(intent, ANDROID_USER_PERMISSION_REQUEST_CODE);
					break;
				}
				default: {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}
		};
		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, writeSettingsListener, onCancelListener);
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files
	 * and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set right after construction; the task reads the activity's playlist and services
		 * through it.
		 */
		Audio557952 activity;

		/**
		 * Walks the playlist in the background and updates cache records for each tracked URL. A
		 * cached flag whose file is missing or whose storage is not allowed is cleared; a
		 * DOWNLOADED record becomes cached when its file exists and NONE otherwise. With a player
		 * service, queued items are downloaded and play states are set. The result says whether
		 * anything visible changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both checks are read once per run and applied to every item.
				boolean storageAvailable = NetworkState.isAutoCacheAllowed();
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// Play states are adjusted only for the list the service is actually playing.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another list playing, the empty item matches no row, so no row counts
					// as current.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.url;
							boolean isCurrent = trackItem.isSameItem(currentItem);
							// Untracked URLs have no cache record and are skipped, apart from the
							// current-item step below.
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached copy counts only when storage may be used and the
									// file still exists.
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.path))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// A finished download becomes cached when its file exists;
									// otherwise the record is reset to NONE.
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items start downloading once downloads are allowed; live
								// streams and non-cacheable items are not downloaded.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.download(trackItem.url);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									// A row still marked playing or streaming that is no longer
									// the current track is set to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current row gets STREAMING or PLAYING while the service plays,
							// PAUSED while it is paused, and is left unchanged in any other state.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								activity.cacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the file checks run; play states are not
					// touched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.url;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean result is unboxed in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list on the UI thread only when something changed, the task was not
		 * cancelled and the list still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
