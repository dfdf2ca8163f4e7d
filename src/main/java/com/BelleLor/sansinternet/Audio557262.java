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

/**
 * Player for audio files
 */

public class Audio557262 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Each request code is used three ways: as a context-menu group id (the matching GROUPID_*
     * constants copy them), as the runtime-permission request code, and as the key
     * setSoundWithPermission switches on to pick the RingtoneManager type. Renumbering one of them
     * therefore changes all three uses at once.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen, and checked only
     * in onActivityResult. It must stay apart from 1..3 so that a settings result is never
     * mistaken for a sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context-menu group ids. Every menu item uses the track's playlist position as its item id,
     * so onContextItemSelected picks the action from the group and the track from the item id.
     * onCreateItemContextMenu in this class adds only the info, three sound and share groups; the
     * other groups are only handled in onContextItemSelected.
     */
    private static final int GROUPID_RINGTONE = REQUEST_RINGTONE;
    private static final int GROUPID_NOTIFICATION_SOUND = REQUEST_NOTIFICATION_SOUND;
    private static final int GROUPID_ALARM_SOUND = REQUEST_ALARM_SOUND;
    private static final int GROUPID_TRACK_INFO = 6;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_CACHE = 12;
    private static final int GROUPID_CANCEL = 13;
    private static final int GROUPID_PLAY = 14;
    private static final int GROUPID_REPLAY = 15;
    private static final int GROUPID_PAUSE = 16;
    private static final int GROUPID_STOP = 17;
    private static final int GROUPID_RESET = 18;
    private static final int GROUPID_UNCACHE = 19;
    private static final int GROUPID_AUTOPLAY_LATER = 11;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * DIALOG_BUSY is what starts a metadata fetch, and DIALOG_TRACK_INFO displays whatever the
     * fetch stored in the trackInfo* fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_BUSY = 3;
    /**
     * Sentinel meaning that no color was supplied. applyThemeColors treats it as "take the icon
     * color from the toolbar theme", and onToolbarSwatchReady skips repainting the controls
     * background for it.
     */
    private static final int COLOR_UNSET = -1;

    /**
     * Extras put on intents sent to AudioService: the playlist index to start at and a player
     * type, which this class always sets to 0 where it sets it at all.
     */
    private static final String EXTRA_TRACK_INDEX = "com.BelleLor.sansinternet.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.BelleLor.sansinternet.extra.PLAYER_TYPE";

    /**
     * Launch-intent extra read in onCreate. A value of 0 or more is played once, either when the
     * service connects or in refreshList, and is then reset to -1.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They let an open
     * track-info dialog, its scroll offset, an in-flight metadata request, the refresh spinner and
     * the status line survive recreation of the activity.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_ERROR_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_TRACK_LIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Poll interval in milliseconds between seek-bar updates done by progressRunnable.
     */
    private static final int PROGRESS_UPDATE_DELAY = 1000;
    /**
     * File name passed to the playlist manager for save and load, and the id stamped on every
     * playlist built here, so saved and rebuilt lists can be recognised as the same playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio557262_playlist.json";
    private static final String PLAYLIST_KEY = "Audio557262/playlist_999985_503402_557262";
    /**
     * Named preferences file that holds the shuffle and repeat modes as enum names. It is separate
     * from getPreferences(MODE_PRIVATE), which holds the list scroll position and the playback
     * snapshot.
     */
    private static final String PLAYER_PREFERENCES_NAME = "com.BelleLor.sansinternet.AudioActivity";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Display rotation captured at the end of onCreate; it stays -1 if the display could not be
     * read.
     */
    private int rotation = -1;
    /**
     * Sound request and track index kept across the asynchronous permission round trips; -1 in
     * either field means no request is pending. They are set by setSoundWithPermission and
     * requestWriteSettingsPermission and cleared on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static boolean enableAnimations = true;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * Shared by all instances; it answers isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    private Toast toast = null;
    /**
     * Resource id of the app label used in share text when no track can be described. Looked up
     * once in onCreate while it is still -1.
     */
    int appLabelId = -1;
    private int toolbarColor;
    /**
     * Both tints start at DISABLED_TINT_COLOR and are replaced by applyThemeColors, which runs in
     * onCreate and again whenever a toolbar swatch arrives.
     */
    private int activeIconColor = DISABLED_TINT_COLOR;
    private int inactiveIconColor = DISABLED_TINT_COLOR;
    /**
     * serviceBound is set only by the playback connection. serviceBindRequested stops onStart and
     * playTrack from binding a second time before that connection arrives. onStop clears both
     * flags so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu entries and the share action. All start true here, and each
     * branch of onContextItemSelected checks its switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped by blinkTimer's runnable on each tick, so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Metadata
     * callbacks post dialog changes through it so that showDialog and removeDialog run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * The activity's current playlist. When the service already holds the same playlist, this
     * field is switched to the service's own instance, so that index and player state are shared
     * instead of copied.
     */
    private Playlist playlist;
    private static final int DISABLED_TINT_COLOR = 0xdfffffff; // 87% white
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Pending track to play from the launch intent; -1 when there is none.
     */
    private int autoPlayTrack = -1;
    /**
     * Filled in by cacheConnection. CacheSyncTask and the cache menu actions test
     * audioCacheService for null, and fall back to starting AudioCacheService with an intent when
     * it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheBinding;
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop; onPostExecute redraws
     * the list only when the task reports a change.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection for AudioService. It runs after onStart or playTrack binds, and brings the
     * service and this activity to one playlist before any pending autoplay is carried out.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder gives a reference to the service. If that reference returns null,
            // audioService stays null and every block below is skipped, although serviceBound is
            // still set to true.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first so that the seek bar and buttons match what the service is
            // already doing. The blink is restarted only when the service is paused on this same
            // playlist.
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // Playlist handover: a service with no playlist, or an empty one, takes ours. If the
            // service already holds the same playlist, we adopt the service's instance and point
            // the adapter at it, so the row highlighting follows the live index. A different
            // non-empty service playlist is left alone unless a pending play below calls
            // playTrack, which installs ours.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoStart false mean that handing over a playlist never
                    // starts playback by itself; only an explicit play intent does.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending launch track takes priority over a pending refresh, and each is
                // cleared as soon as it is used, so a later reconnect does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsListRefresh = false;
                } else if (needsListRefresh) {
                    playTrack(0);
                    needsListRefresh = false;
                }
            }
            // The icons follow the stored preferences, not the service's own modes, because
            // getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. Once it is bound, the cache records are set up and then
     * checked against the current playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The order matters: the shared cache file is selected first, this screen's cache file
            // is merged into it, and only then does the sync task start reading cache items for
            // the playlist.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio557262_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads parent.playlist, parent.audioService and parent.audioCacheService
            // from its background thread through this explicit reference.
            cacheSyncTask.parent = Audio557262.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the binding field; audioCacheService itself is left as it
            // was.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current-time label's visibility. The timer is started when this playlist
     * is paused and stopped by resetTimeBlink, which also forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        }
    );
    /**
     * Poll that reschedules itself. Each run copies the service position into the seek bar and the
     * time label, and posts itself again after PROGRESS_UPDATE_DELAY only while the service
     * reports playing, so the chain ends by itself on pause or stop. refreshPlayerUi removes any
     * queued copy before posting a new one, so repeated refreshes do not stack several chains.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet. The bar is given -1,
                    // which ProgressBar clamps to its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                    }
                }
            }
        }
    };
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item.
     * startProgressWhenReady remembers that a spinner was asked for before the menu item existed,
     * and onCreateOptionsMenu applies it later.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * State of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog renders
     * them, and onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched. It is non-null from the info menu action until
     * showTrackInfo, an error callback or a cancel clears it, and it is parcelled so that a
     * recreated activity restarts the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Body of the last error page passed to onLoadError. isNewErrorPage compares its argument with
     * it, and the value is saved across recreation.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track list has to be expanded by the playlist manager service instead of being
     * built inline from resource arrays. It comes from Playlist.isExpandable, or from the saved
     * bundle while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0. onCreate sets it to
     * false.
     */
    private boolean needsListRefresh;
    /**
     * Last text written to the title line by setTrackTitleText. Several handlers compare it with
     * the no-track string to decide whether to overwrite the title.
     */
    private String statusText;
    private View trackInfoView;
    private Dialog trackInfoDialog;

    /**
     * Builds "audio_event": "Audio" lowercased gives "audio", to which "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + ("_event");
    }

    /**
     * Receives the playlist manager's results for LOAD, EXPAND and SAVE. LOADED and EXPANDED
     * install the manager's current playlist, NOT_LOADED falls back to expanding from resources,
     * and ERROR stops the refresh spinner only when an expand failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needsReset;
            if ("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old one. The service is then reset to the new list only if it had
                // no list or was playing the earlier version of this one. When true, audioService
                // is known to be non-null, which guards the dereference further down.
                needsReset = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the new playlist is taken, because
                // the loaded list carries its own saved modes and the user's stored choice has to
                // override them.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio557262_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist field already points at the new list at this call, so the sync
                    // carries the service's current track index and player state over to it and
                    // hands it to the service.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves straight away; the EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends with its request.
                    savePlaylist();
                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from the resource arrays
                // through the manager, and the spinner starts.
                expandPlaylist();
            } else if ("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                needsReset = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio557262_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist, so an empty
                // expand does not leave it spinning.
                stopRefreshIcon();
            } else if ("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.BelleLor.sansinternet.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager has to send enum names. Save and
                    // load errors are accepted silently.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIcon();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The service broadcasts for whatever playlist it holds, so events are dropped unless
            // it is this activity's playlist. Because of this, nothing on screen reacts to the
            // service until the playlist handover has happened.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.BelleLor.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.BelleLor.sansinternet.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws on a null or unknown state name, so every STATE_CHANGED broadcast
                // must carry the state extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing: show the incoming title, switch to the pause button, stop any
                    // blink and rewind the bar and label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused: show the play button and start blinking the time. Preparing, Playing
                    // and Stopped all stop the blink through resetTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // onStop drops the seekBar reference, so it is looked up again before being
                    // reset. The title is blanked only when it is showing something other than the
                    // no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so that their play and pause
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelleLor.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.BelleLor.sansinternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.BelleLor.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.BelleLor.sansinternet.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string. Non-empty text is blanked while
                // the service is stopped, unless the title already shows no-track, which matches
                // how the Stopped case clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.BelleLor.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.BelleLor.sansinternet.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.BelleLor.sansinternet.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.BelleLor.sansinternet.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background check of cache records against the files on disk and against the player.
     * doInBackground returns a Boolean telling whether any record changed, and onPostExecute
     * redraws the list only for true on a task that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio557262 parent;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onStop cancels the task; a cancelled run leaves the adapter alone even if it found
            // changes.
            if (!isCancelled() && changed.booleanValue()) {
                if (parent.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = parent.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (parent.playlist != null && parent.audioCacheService != null) {
                // The network policy is read once per run and applied to every track in the loop.
                final boolean autoCache = NetworkState.isAutoCacheAllowed();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioItem currentItem = null;
                boolean isCurrentPlaylist = false;
                // With a player bound, the loop also starts queued downloads and copies the play
                // state onto the current track. Without one, the simpler loop further down only
                // corrects the cached flags.
                if (parent.audioService != null) {
                    isCurrentPlaylist = parent.playlist.isSameAs(parent.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = parent.audioService.getCurrentItem();
                    } else {
                        // isCurrentTrack only matters together with isCurrentPlaylist, so when
                        // this is not the service's playlist the empty item is never the deciding
                        // factor.
                        currentItem = AudioItem.empty();
                    }
                    int count = parent.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = parent.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrentTrack = item.isSameItem(currentItem);
                        // Only URLs the cache service already tracks get their records corrected;
                        // untracked URLs go straight to the mirror step below.
                        if (parent.audioCacheService.isTracked(url)) {
                            final CacheItem cacheItem = parent.audioCacheService.getCacheItem(url);
                            // A cached flag is kept only when auto-caching is allowed and the
                            // recorded path is non-empty and exists on disk. For example, if a
                            // record's file was deleted, or autoCache is false, the flag is
                            // cleared and changed becomes true.
                            if (cacheItem.cached) {
                                boolean cached = autoCache && parent.audioCacheService != null
                                    && cacheItem.path != null && cacheItem.path.length() > 0
                                    && new File(parent.audioCacheService.getCachePath(cacheItem.path)).exists();
                                if (!cached) {
                                    parent.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean cached = autoCache && parent.audioCacheService != null
                                    && cacheItem.path != null && cacheItem.path.length() > 0
                                    && new File(parent.audioCacheService.getCachePath(cacheItem.path)).exists();
                                if (cached) {
                                    parent.audioCacheService.setCached(url, true);
                                } else {
                                    parent.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            // Downloads start here only for QUEUED records when downloading is
                            // allowed and the track is cacheable and not a live stream. A PLAYING
                            // or STREAMING record that is not the current track of the service's
                            // playlist is set to STOPPED.
                            final CacheItem.CacheStatus state = cacheItem.status;
                            if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    parent.audioCacheService.download(item.url);
                                }
                            } else if (state == CacheItem.CacheStatus.PLAYING
                                    || state == CacheItem.CacheStatus.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    parent.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // This runs for the service's current track even if the cache does not
                        // track its URL. A player that is neither playing nor paused leaves the
                        // status as it is.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // mirror the player's state on the current track
                            CacheItem.CacheStatus state = null;
                            boolean verified = false;
                            if (parent.audioService.isPlaying()) {
                                state = parent.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                verified = true;
                            } else if (parent.audioService.isPaused()) {
                                state = CacheItem.CacheStatus.PAUSED;
                                verified = true;
                            }
                            if (verified) {
                                parent.audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player is bound: only the cached and DOWNLOADED corrections from above
                    // are applied; nothing is downloaded and no play state is copied.
                    int count = parent.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = parent.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (parent.audioCacheService.isTracked(url)) {
                            final CacheItem cacheItem = parent.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean cached = autoCache && parent.audioCacheService != null
                                    && cacheItem.path != null && cacheItem.path.length() > 0
                                    && new File(parent.audioCacheService.getCachePath(cacheItem.path)).exists();
                                if (!cached) {
                                    parent.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean cached = autoCache && parent.audioCacheService != null
                                    && cacheItem.path != null && cacheItem.path.length() > 0
                                    && new File(parent.audioCacheService.getCachePath(cacheItem.path)).exists();
                                if (cached) {
                                    parent.audioCacheService.setCached(url, true);
                                } else {
                                    parent.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (parent.playlist != null) {
                    // playlist exists, but no cache service
                }
            }
            // The result is boxed because AsyncTask without type parameters passes it on as an
            // Object, and onPostExecute casts it back.
            return new Boolean(changed);
        }

    }

    /**
     * Hands newPlaylist to the service after copying over the service's current track index and
     * player state, so that switching to an updated copy of the list does not lose the playing
     * track. If the service holds a playlist that is not the same as newPlaylist, the method
     * returns and the service keeps its own list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison is with the playlist field, which the callers have already set to
                // newPlaylist. An equal list skips the index search, and only the player state is
                // copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused directly when it still points at the service's
                    // current item. Otherwise the item is searched for in newPlaylist, first as an
                    // item and then by URL. For example, index -1 with current item B, and B at
                    // position 5 in newPlaylist, gives index 5. If B is in neither search the
                    // result is -1, isValidIndex rejects it, and newPlaylist's index stays as it
                    // was.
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
                // Player state is copied whenever the service had a playlist, including when the
                // index search was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // This is reached for a service with no playlist as well as after a successful sync;
            // startIndex is reset each time.
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * stores the mode and shows the toast. The activity's list is reshuffled whenever SHUFFLE is
     * chosen. The service's list is reshuffled only when it does not hold the same items as the
     * activity's list, or when there is no activity list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so a getShuffleMode call right after this reads the new
        // value.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any other
     * value put back the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK end up with the
     * active tint, and OFF or any other value with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's list, then updates the
     * icon and preferences. The options-menu path passes a null message, so no toast is shown
     * there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant. The
     * cancel listener covers back presses and touches outside the dialog, which call neither
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogHandler).setNegativeButton(android.R.string.cancel, dialogHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * The pause button is shown only when the caller says playing and the service is also playing
     * this playlist; otherwise play is shown. Both buttons are looked up lazily because onStop
     * does not keep them and the layout may lack them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the track in the activity's list, looks it up through the adapter and returns early
     * if the adapter is missing or gives no item at that position. Otherwise it installs the list
     * in the service and sends a play intent with the index. recyclerView must already be set, as
     * onCreate does.
     */
    private void playTrack(int offset) {
        if (playlist != null) {
            playlist.setCurrentIndex(offset);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(offset);
        }
        if (item == null) {
            return;
        }
        // Without a connected service nothing is sent, although the list's current index has
        // already moved above.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, offset);
            startService(intent);

            // The title view is dropped so that refreshPlayerUi finds it again, and because
            // trackTitleView is null the title is rewritten from the service.
            trackTitleView = null;
            if (serviceBound) {
                refreshPlayerUi();
            } else {
                serviceBindRequested = true;
                // When not bound yet, the play intent also serves as the bind intent, and the
                // connection callback refreshes the UI once it arrives.
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter the first time, or points the existing one at the current list, then
     * restores the scroll position from the saved listIndex. Finally it handles a pending autoplay
     * or refresh, but starts playback only while the service is preparing, or is paused on a
     * different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio557262);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For example: the service is paused on another screen's list and autoPlayTrack is
                // 2, so track 2 plays. If the service is playing something else, the request is
                // dropped but autoPlayTrack is still reset to -1.
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!needsListRefresh) {
                return;
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            needsListRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYER_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Preferences decide the mode, and getString defaults to SEQUENTIAL, so the fallbacks below
     * run only when getPrefs returns null. valueOf throws if the stored string is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than maxAge milliseconds.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.BelleLor.sansinternet.Audio557262.PlaylistManager.action.LOAD", null, this,
                Audio557262_PlaylistManager.class);
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent is
     * sent, so that the manager can read it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelleLor.sansinternet.Audio557262.PlaylistManager.action.SAVE", null, this,
                Audio557262_PlaylistManager.class);
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio557262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and the list's player
     * state and current index, in this activity's private preferences. Nothing is written while
     * layoutManager is null. refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playlist.playerState must be non-null here, because name() is called on
                        // it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Guard used by most UI updates: the service is connected and its playlist is the same
     * playlist as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false, and that
     * hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A tap on a row plays it right away; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The track's position goes in as the item id of every
     * entry, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUPID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUPID_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUPID_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUPID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 has no track attached and goes to the superclass. For track info, the item is
     * stored in pendingTrackItem and the busy dialog is shown; onPrepareDialog for DIALOG_BUSY
     * then starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        if (groupId == GROUPID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_BUSY);
                }
            }
            return true;
        }
        switch (groupId) {
            case GROUPID_RINGTONE:
                if (ringtoneEnabled) {
                    // Changing a system sound needs write-settings access first (API 23 and up);
                    // setSoundWithPermission then checks storage permission before handing the
                    // track over.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                return true;
            case GROUPID_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                return true;
            case GROUPID_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                    }
                }
                return true;
            case GROUPID_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // The share text is the track description, sent as a plain-text
                            // ACTION_SEND so the user can pick any app that accepts it.
                            String messageBody = describeTrack(selectedItem);
                            if (messageBody.length() == 0) {
                                messageBody = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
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
                return true;
            // Plays this track once its download finishes. A PendingIntent to AudioService carries
            // the index, playlist id, manager action prefix and a nested PendingIntent that
            // reloads the saved playlist, so the service can rebuild the list without this screen.
            // It is then passed to the cache service as the autoplay target.
            case GROUPID_AUTOPLAY_LATER:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Both PendingIntents get request codes from IdGenerator.next(). Distinct
                        // codes keep them apart, because the system matches PendingIntents by
                        // request code and intent, ignoring extras, and with flags 0 would return
                        // an existing one.
                        int requestCode = IdGenerator.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.BelleLor.sansinternet.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557262_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.BelleLor.sansinternet.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio557262_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // starts AudioCacheService with the URL and the autoplay target.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.url, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.BelleLor.sansinternet.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Plain download of a cacheable, non-live track, either through the bound service or
            // through a start intent with autoplay off.
            case GROUPID_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.BelleLor.sansinternet.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.BelleLor.sansinternet.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound service; there is no intent fallback for it.
            case GROUPID_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                return true;
            case GROUPID_PLAY:
            case GROUPID_REPLAY:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing; otherwise the item is consumed and nothing happens.
            case GROUPID_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case GROUPID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Reset: for the service's current track it seeks to 0 and zeroes the stored progress;
            // for any other row it zeroes only the stored progress, and only when the cache
            // service is bound. Rows are redrawn only if something was reset.
            case GROUPID_RESET:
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
                return true;
            // Removal from the cache goes through the bound service, or through a DELETE start
            // intent when the service is not bound.
            case GROUPID_UNCACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.BelleLor.sansinternet.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.BelleLor.sansinternet.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Handles the control bar. Play installs our list and starts at its current index, or at 0
     * when there is no list. Previous and next ask the service to move when it is playing this
     * list; otherwise they only move our list's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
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
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap always toggles between the two
            // modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS to OFF.
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding and unregistering were
     * already done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores dialog and spinner state from the bundle, and then
     * obtains the playlist: it loads or expands through the manager, builds it inline, or waits
     * for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557262_activity_title);

        // Inflates the shared control bar. Setting the inflated id to NO_ID makes the inflated
        // root keep the id from its own layout.
        final ViewStub stub_musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (stub_musicControls != null) {
            stub_musicControls.setLayoutResource(R.layout.music_controls);
            stub_musicControls.setInflatedId(View.NO_ID);
            if (stub_musicControls.inflate() == null) {
                stub_musicControls.setVisibility(View.GONE);
            }
        }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Track info counts as being restored when the dialog was open or a fetch was under way.
        // Either case lowers the load's maxAge below to 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString(STATE_LAST_ERROR_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_TRACK_LIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A launch intent can ask for a track to start; it is played once the service is
            // bound.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        needsListRefresh = false;
        // Three paths: an idle manager with an expandable list starts a load, with the refresh
        // item enabled; an idle manager with a plain list builds it inline from the arrays; a busy
        // manager is left to finish, and only the spinner is restored.
        if (!Audio557262_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557262_track_types,
                    R.array.Audio557262_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh launch passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms; a
                // recreation with track info open or being fetched passes 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander sourcedBuilder = builder.addTracks(this,
                        R.array.Audio557262_track_files, R.array.Audio557262_track_titles,
                        R.array.Audio557262_track_descriptions, R.array.Audio557262_track_types);
                sourcedBuilder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                sourcedBuilder.shuffleMode = getShuffleMode();
                sourcedBuilder.repeatMode = getRepeatMode();
                sourcedBuilder.playlistId = getClass().getName();
                // The list is built inline and shown at once; the service receives it when the
                // playback connection arrives.
                playlist = sourcedBuilder.build();
                refreshList();
            }
        } else {
            // On recreation, playlistExpandable and needRefreshAction already came from the
            // bundle, so they are recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio557262_track_types,
                        R.array.Audio557262_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio557262_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Initial tints come from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(COLOR_UNSET);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557262_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The static resolver checks reachability of the parent screen under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not used. Write-settings access is checked again with
        // canWriteSettings, and a refusal clears the pending request.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // pendingTrackIndex carries the playlist index of the chosen track, not a
                // RingtoneManager type. Context menu items use the track position as their item
                // id, and that id is passed here as the second argument. The sound type is derived
                // from pendingRequestCode instead.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass is called for every request code, including the write-settings one
        // handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * DIALOG_TRACK_INFO is built once and keeps its view and dialog in fields, so that
     * onPrepareDialog and updateTrackInfoDialog can refill the same views. Both OK and cancel
     * clear showingTrackInfo, so a dismissed dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return trackInfoDialog = builder.create();
            case DIALOG_BUSY:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the busy dialog stops the fetch and removes the dialog, so the next
                // showDialog builds a fresh one. This only happens when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_BUSY);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The second parameter is the playlist index of the track. Both values are
     * parked in pending fields first, because the permission dialog and the system request return
     * later through callbacks that only see those fields. On the granted path they are cleared
     * again once the sound has been handed to setTrackAsSound.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        // The fields are set first, because the rationale dialog's buttons and
        // onRequestPermissionsResult read them later instead of the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int granted = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog comes first. OK
            // asks for the permission under the pending request code; cancel, any other button or
            // dismissal clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio557262.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio557262.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The permission is asked for directly; the answer arrives in
                // onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted: the request code maps straight to a RingtoneManager
            // type. An unknown code sets nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an explanation, then opens the system write-settings screen for this package. The
     * package URI has to match the installed application id, and the user's answer comes back
     * through onActivityResult as REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.BelleLor.sansinternet"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks the submenu entry that matches the stored mode. Any shuffle mode other than
     * SEQUENTIAL shows as on, and any repeat mode outside ONE_TRACK and ALL_TRACKS shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleId;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        shuffleId = R.id.shuffle_mode_off;
                        break;
                    default:
                        shuffleId = R.id.shuffle_mode_on;
                        break;
                }
                final MenuItem indicatedItem = shuffleSubMenu.findItem(shuffleId);
                if (indicatedItem != null) {
                    indicatedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem indicatedItem = repeatSubMenu.findItem(repeatId);
                if (indicatedItem != null) {
                    indicatedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One Toast object is reused, so quick toggles replace the shown text instead of queueing one
     * toast after another.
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
     * Keeps a reference to the refresh item for the spinner helpers, and applies a spinner that
     * was requested before the menu existed. Without needRefreshAction the item is removed and the
     * reference cleared, so the spinner helpers only update the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPause() {
        // The scroll position and playback snapshot are saved on every pause, so the list reopens
        // where it was left.
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the title (always) and the artist, album, year, stream-status
     * and description sections, hiding each optional section when its text is empty. For
     * DIALOG_BUSY, starts a metadata fetch each time the dialog is shown, including after
     * recreation, because pendingTrackItem is restored from the bundle.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or null title shows a fixed "no title" string instead, so
                            // the dialog never has a blank title.
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The scroll is posted so that it runs after layout; scrolling
                                // before the text has been measured would stop at zero content
                                // height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Chooses the fetch route by track kind: live streams use StreamStatusTask, bundled
            // assets use AssetMetadataTask on an asset file descriptor, and everything else uses
            // MetadataFetchTask on the URL. The chosen task is stored in trackInfoTask so it can
            // be cancelled.
            case DIALOG_BUSY:
                if (pendingTrackItem != null) {
                    final AudioItem pendingItem = pendingTrackItem;
                    if (pendingItem.type.isLiveStream()) {
                        // Live items fetch stream metadata only when isNewErrorPage reports true.
                        // Otherwise the dialog is shown at once with an empty TrackMetadata.
                        if (isNewErrorPage(pendingItem.url)) {
                            pendingTrackItem = pendingItem;
                            final StreamStatusTask.StreamStatusListener listener = new StreamStatusTask.StreamStatusListener() {
                                @Override
                                public void onTrackResolved(TrackMetadata track) {
                                    if (track == null) {
                                        track = TrackMetadata.empty();
                                    }
                                    showTrackInfo(pendingItem, track);
                                }

                                @Override
                                public void onLoadError(final String html, int code) {
                                    pendingTrackItem = null;
                                    trackInfoTask = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_BUSY);
                                                if (html != null && html.length() > 0) {
                                                    lastErrorHtml = html;
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            StreamStatusTask task = new StreamStatusTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.url});
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        final TrackInfoCallback infoListener = new TrackInfoCallback() {
                            @Override
                            public void onError(String html) {
                                pendingTrackItem = null;
                                trackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            new Audio557262_TitleOnlyTrackInfo(Audio557262.this, pendingItem).run();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(TrackInfo track) {
                                if (track != null) {
                                    showTrackInfo(pendingItem, track);
                                }
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(infoListener);
                            trackInfoTask = task;
                            AssetFileDescriptor afd = null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "audio" and url "a.mp3" open "audio/a.mp3". openFd
                            // throws IOException both for a missing asset and for one stored
                            // compressed.
                            try {
                                String assetPath = pendingItem.url;
                                String folderPath = playlist.folder;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    assetPath = folderPath + "/" + pendingItem.url;
                                }
                                afd = getAssets().openFd(assetPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            new Audio557262_TrackInfoUnavailable(Audio557262.this).run();
                                        }
                                    });
                                }
                                // This break leaves the DIALOG_BUSY case, so no task is started
                                // after the error path above.
                                break;
                            }
                            task.execute(new AssetFileDescriptor[]{afd});
                        } else {
                            MetadataFetchTask task = new MetadataFetchTask(infoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.url});
                        }
                    }
                } else {
                    // There is no pending item, for example after a cancel, so the busy dialog is
                    // removed. The removal is posted because a dialog should not be removed from
                    // inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_BUSY);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Posts to the UI thread the removal of the busy dialog and the filling of the info fields
     * from the item and the stream metadata, then shows the info dialog. It clears the pending
     * request right away, so a second callback finds nothing to show.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata track) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_BUSY);
                    String shoutcastText;
                    // TrackMetadata.empty() is compared by reference here. A track equal in
                    // content but a different instance takes the else branch and renders the
                    // listener block.
                    if (track == null || track == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        final String lineEnd = System.getProperty("line.separator");
                        if (track.getTitle().length() > 0) {
                            // The stream title goes under the item title after a blank line. For
                            // example, item "Radio" and stream title "Song" give "Radio", an empty
                            // line, then "Song".
                            trackInfoTitle = item.title + lineEnd + lineEnd + track.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline depending on whether
                        // online is non-zero, then current and total listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcastText = getString(track.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd
                                + getString(R.string.metadata_current_listeners, track.currentListeners, track.totalListeners) + lineEnd
                                + getString(R.string.metadata_peak_listeners, track.peakListeners) + lineEnd
                                + getString(R.string.metadata_max_listeners, track.maxListeners) + lineEnd
                                + getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for info built through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorPage(item.url);
                }
            });
        }
    }

    /**
     * Drops the finished metadata fetch, as showTrackInfo does first.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * A freshly filled track info starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes the track-info view, when it exists, from the trackInfo* fields.
     */
    void updateTrackInfoDialog() {
        if (trackInfoView != null && trackInfoDialog != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    /**
     * True for a non-null argument that differs from lastErrorHtml. While lastErrorHtml is null,
     * any non-null argument gives true.
     */
    private boolean isNewErrorPage(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * The grant is reported under the same code that was requested, REQUEST_RINGTONE,
     * _NOTIFICATION_SOUND or _ALARM_SOUND. The track index comes from pendingTrackIndex. Both
     * pending fields are reset whatever the outcome, so an empty or denied grantResults leaves no
     * stale request behind.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to the superclass, but the pending fields below are
                // cleared in that case too.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED manager status triggers a fresh expand, a SAVED
     * status triggers a load that accepts a copy up to a day old, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdsHelper.resume();
            final PlaylistStatus status = Audio557262_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the in-flight track as a Parcelable so that a recreated activity restarts its fetch
     * in onPrepareDialog. The dialog's scroll offset is read live, and only while the dialog is
     * showing; otherwise the last stored offset is not written again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_ERROR_HTML, lastErrorHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_TRACK_LIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * If the refresh item exists, its view is swapped for a progress spinner. If not,
     * startProgressWhenReady stays true so that onCreateOptionsMenu applies the spinner once the
     * item exists.
     */
    private void updateRefreshIcon() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
                startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the refresh item's normal view and clears any deferred spinner request.
     */
    private void stopRefreshIcon() {
        if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a freshly built playlist that carries this screen's id, modes and
     * update policy, then sends EXPAND with the resource-array ids and asks the manager to save
     * after expanding. The answer comes back as PLAYLIST_EXPANDED or ERROR, and either one stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BelleLor.sansinternet.Audio557262.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio557262_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_KEY;
        builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio557262_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio557262_track_files);
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio557262_track_titles);
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio557262_track_descriptions);
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio557262_track_types);
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.BelleLor.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String messageBody = "";
                // Share prefers what the service is playing: the "listening to" title, followed by
                // the URL when the item is shareable. Without a service track it uses our list's
                // current item; if that still gives nothing, it falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            messageBody = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (messageBody.length() > 0) {
                                messageBody += " ";
                            }
                            messageBody += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageBody = describeTrack(playlist.getCurrentItem());
                }

                if (messageBody.length() == 0) {
                    String messageTitle = AppLabels.getLabel(this, appLabelId);
                    messageBody = getString(R.string.listening_to, messageTitle);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle items leave handled false, so they also reach the superclass, whose result
            // decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when there is a playlist; without one they go
                // to the superclass unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh, so that refreshList can scroll
                // back to it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the player mode, binds the playback and cache services once, registers the three
     * receivers with LocalBroadcastManager so that only broadcasts from within the app arrive, and
     * refreshes the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.BelleLor.sansinternet.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            // The cache bind is tied to the playback bind's flags, and onStop unbinds both
            // together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.BelleLor.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.BelleLor.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelleLor.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelleLor.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelleLor.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelleLor.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelleLor.sansinternet.Audio557262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list unless the manager is already saving or expanding it, cancels the cache
        // sync, unbinds, unregisters, drops the view references and stops the spinner.
        if (playlistExpandable && !Audio557262_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so that onStart binds again; a bind still pending is undone too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so that the next update finds them again through findViewById.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIcon();
    }

    /**
     * Builds share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", with " " plus the URL added when the item is shareable. Without a title
     * the URL alone is used. The result is always wrapped in the listening_to string, even when
     * the description is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String detail = "";
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    detail = " (";
                    if (hasArtist) {
                        detail += item.artist;
                        if (hasAlbum) {
                            detail += ", " + item.album;
                        }
                        if (hasYear) {
                            detail += ", " + item.year;
                        }
                    } else {
                        if (hasAlbum) {
                            detail += item.album;
                            if (hasYear) {
                                detail += ", " + item.year;
                            }
                        } else {
                            if (hasYear) {
                                detail += item.year;
                            }
                        }
                    }
                    detail += ")";
                }
                description = item.title + detail;
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Looks the seek bar up again on every call. While this playlist is playing, it enables the
     * bar, sets maximum, position, times and title, starts polling and attaches a seek listener.
     * Otherwise it disables the bar, resets everything to zero, shows the no-track title and
     * redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThis = audioService != null && isPlayingThisPlaylist();
            if (playingThis) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, nothing has been set
                    // yet, or the no-track text is showing, so titles and errors set by broadcasts
                    // are not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String formattedPosition = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(formattedPosition);

                    int duration = audioService.getDuration();
                    formattedPosition = "0:00";
                    // An unknown duration of -1 shows "0:00", even though the bar's maximum was
                    // set to the raw value above.
                    if (duration != -1) {
                        formattedPosition = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(formattedPosition);

                    if (audioService.isPlaying()) {
                        seekBar.removeCallbacks(progressRunnable);
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. A user drag always updates the time
                // label while a service exists, but it seeks only while the service is still
                // playing this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, because the timer's runnable only
     * works on that view.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(final String formatted) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatted);
        }
    }

    private void setTotalTimeText(final String formatted) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatted);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so that onSaveInstanceState keeps the
     * latest text.
     */
    private void setTrackTitleText(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * COLOR_UNSET leaves the controls background unchanged; baseColor is passed to
     * applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int baseColor) {
        if (color != COLOR_UNSET) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(baseColor);
    }

    /**
     * The active color is the toolbar theme's text color, or baseColor when one is given; a theme
     * id of 0 keeps the previous active color. The inactive color is derived from it. Shuffle and
     * repeat start inactive and every other control is tinted active, until the update icon
     * methods change the indicators.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == COLOR_UNSET) {
            int controlThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (controlThemeId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, controlThemeId));
            }
        } else {
            activeIconColor = baseColor;
        }
        inactiveIconColor = activeIconColor;
        int controlThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (controlThemeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, controlThemeId), activeIconColor);
        }
        ImageView playImageView = ((ImageView) findViewById(R.id.play));
        if (playImageView != null) {
            playImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = ((ImageView) findViewById(R.id.pause));
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeIconColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeIconColor);
        }
        ImageView prevImageView = ((ImageView) findViewById(R.id.prev));
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = ((ImageView) findViewById(R.id.next));
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks that external storage is mounted, that the index is valid, that the track is not a
     * live stream, and that ringtones are allowed only on a device with telephony. It then sends
     * the item, playlist folder and sound type to SetRingtoneService, whose result broadcasts go
     * to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName only knows the three RingtoneManager types, and all
                        // callers here pass one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelleLor.sansinternet.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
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
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException with that value in the message.
     */
    private String getSoundTypeName(int soundType) {
        final int stringRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringRes);
    }

}
