/*
 * Plays one playlist's tracks, driven by action intents and by screens that bind it, and reports
 * every change as a local broadcast with CATEGORY_DEFAULT. A play request naming a playlist that
 * is not loaded is parked in the pending fields while the playlist's load intent is sent. The
 * manager then calls the static onPlaylistLoaded, which posts to the main thread, installs the
 * playlist and auto-starts the requested index. play builds a fresh MediaPlayer per track from an
 * asset, a cached file or a remote URL, and the player's callbacks advance, stop or fail. Each
 * state change goes through setState, which copies the state to the playlist, broadcasts it and
 * refreshes the foreground notification.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, driven by its action intents and by the
 * screens that bind it; reports every change by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** Mixed case: the screens call valueOf() on the STATE extra. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * onStartCommand compares against these action strings; the get*Action methods expose them to
     * screens.
     */
    private static final String ACTION_PREFIX = "com.BelleLor.sansinternet.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * Extras read from play intents and written into broadcasts; EXTRA_PLAYER_TYPE goes both ways
     * and is echoed in every state broadcast.
     */
    private static final String EXTRA_PREFIX = "com.BelleLor.sansinternet.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so receivers' filters must include that
     * category to match.
     */
    private static final String BROADCAST_PREFIX = "com.BelleLor.sansinternet.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The file every screen selects in the cache service. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The channel is created on API 26 and later each time the notification is refreshed; creating
     * an existing channel again does not duplicate it.
     */
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /** Index played when auto-start fires. */
    public int startIndex;

    /**
     * Main-looper handler, so auto-start and the playlist-loaded hook touch the service's fields
     * on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * Changed only through setState, which keeps the playlist and receivers in step with it.
     */
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only while the current source is an http or https URL; reset at the start of each play.
     */
    private boolean streaming;
    private boolean autoStart;
    /**
     * Returned by getRepeatMode; setRepeatMode also writes it onto the current playlist, but a
     * playlist set later keeps its own value.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    /**
     * Records whether startForeground has been called, so stopForeground runs once when the track
     * goes away.
     */
    private boolean foreground;

    // A play request that waits for its playlist to be loaded by its manager.
    private String pendingId;
    /**
     * Stored clamped to 0 or above; clearPending does not reset it, so it only counts while
     * pendingId is set.
     */
    private int pendingIndex;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;
    private BroadcastReceiver pendingReceiver;

    private final Runnable autoStartRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires once; setAutoStart(false) before this runs cancels it.
            if (autoStart) {
                autoStart = false;
                play(startIndex);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published for onPlaylistLoaded, which is called from worker threads; volatile makes the
        // write visible there.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so a later onPlaylistLoaded call finds no service and returns.
        instance = null;
        handler.removeCallbacks(autoStartRunnable);
        clearPending();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind when a client binds again after all clients had
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next only move within the loaded playlist; when previous or advance
            // returns false, playback is left as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the service is not recreated to resume playback.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // Keeps the previous player type when the intent has none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A first or different playlist id defers the request until its manager loads that
        // playlist; an intent without an id acts on the current playlist.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            waitForPlaylist(id, index, intent);
            return;
        }
        if (playlist == null) {
            return;
        }
        // A missing index (-1) means the current track: a paused track resumes; otherwise, e.g.
        // with current index 3, play(3) restarts it from the beginning.
        if (index < 0) {
            index = playlist.getCurrentIndex();
            if (isPaused()) {
                resume();
                return;
            }
        } else if (isPaused() && playlist.getItem(index) == currentItem) {
            // The play button sends the current index: a paused track goes on where it stopped.
            resume();
            return;
        }
        // A negative current index is played as track 0; play ignores indexes the playlist
        // rejects.
        play(Math.max(index, 0));
    }

    /** Remembers the request, sends the playlist's load intent and drops the request if it is not loaded. */
    private void waitForPlaylist(String id, int index, Intent intent) {
        // Only one request waits at a time; a newer one unregisters the older receiver and
        // replaces its fields.
        clearPending();
        pendingId = id;
        // A missing index (-1) waits as track 0.
        pendingIndex = Math.max(index, 0);
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no receiver is registered; then only a load, a cancelled load intent, a
        // newer request or onDestroy ends the wait.
        if (prefix != null) {
            // Actions are built from the manager's prefix: prefix "p." listens for
            // "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR"; CATEGORY_DEFAULT is added
            // so broadcasts sent with that category still match.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    // Either failure drops the wait and resends the now-playing text, which then
                    // falls back from the pending title to the current track.
                    clearPending();
                    sendNowPlayingText();
                }
            };
            broadcaster.registerReceiver(pendingReceiver, filter);
        }
        // Sent before the load so screens show the waiting playlist's title at once.
        sendNowPlayingText();
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        // With no load intent, the request only waits for a load triggered elsewhere.
        if (pendingLoadIntent == null) {
            return;
        }
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent can never deliver the playlist, so the wait is dropped.
            clearPending();
        }
    }

    private void clearPending() {
        // The receiver exists only when a manager prefix was given.
        if (pendingReceiver != null) {
            broadcaster.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
        pendingId = null;
        pendingTitle = null;
        pendingLoadIntent = null;
    }

    /** Called by the playlist managers (worker thread) after a successful load. */
    public static void onPlaylistLoaded(final Playlist p) {
        // Read once into a local so the posted runnable uses the instance seen here even if
        // onDestroy clears the field afterwards.
        final AudioService service = instance;
        if (service == null || p == null) {
            return;
        }
        // Runs on the main thread, where the pending fields live; a playlist whose id is not the
        // waiting one, or that arrives after the wait was dropped, is ignored.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.pendingId != null && service.pendingId.equals(p.id)) {
                    int index = service.pendingIndex;
                    service.clearPending();
                    service.setPlaylist(p);
                    service.startIndex = index;
                    // Removes any run that setPlaylist queued and queues exactly one, so
                    // play(startIndex) happens once, after this runnable returns.
                    service.setAutoStart(true);
                }
            }
        });
    }

    /** Called by the playlist managers (worker thread) with the expanded playlist. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        // Treated like a load: only a waiting request with the same id picks it up.
        onPlaylistLoaded(expanded);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Another playlist stops playback; with auto-start on, startIndex is played once the caller returns. */
    public void setPlaylist(Playlist p) {
        // Playback survives only when p isSameAs the current playlist; a null or non-matching
        // playlist stops and releases the player first.
        if (p == null || !p.isSameAs(playlist)) {
            stop();
        }
        playlist = p;
        if (p != null) {
            // The new playlist receives the service's current state, which is Stopped after the
            // stop above.
            p.playerState = state;
        }
        if (autoStart) {
            handler.removeCallbacks(autoStartRunnable);
            handler.post(autoStartRunnable);
        }
    }

    public void setAutoStart(boolean on) {
        autoStart = on;
        // Removing before posting means repeated calls leave at most one queued run; false only
        // cancels it.
        handler.removeCallbacks(autoStartRunnable);
        if (on) {
            handler.post(autoStartRunnable);
        }
    }

    private boolean isPrepared() {
        // Preparing and Stopped are excluded, so getPosition, getDuration and seekTo never touch a
        // player that is still preparing or has been released.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** ms, -1 when no prepared track. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** ms, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** The current data source is a remote URL (not an asset, not a cached file). */
    public boolean isStreaming() {
        // streaming is not reset by stop, so hasTrack guards it.
        return hasTrack() && streaming;
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    /** The now-playing text: the waiting request's title, else the track's title (its url if it has none). */
    public String getTitle() {
        // The pending title wins only while a request waits, so it disappears as soon as
        // clearPending runs.
        if (pendingId != null && pendingTitle != null) {
            return pendingTitle;
        }
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.isEmpty() ? currentItem.url : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            // Ignored unless Playing or Paused; where the seek landed is reported by
            // onSeekComplete.
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        // Stored even when no playlist is loaded, and also written onto the current playlist.
        repeatMode = m;
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is loaded.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters give screens the action strings, whose constants are package-private.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Opens the track at index (asset, cached file or remote URL) and prepares it. */
    private void play(int index) {
        // An invalid index or a missing playlist leaves the current track untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Each track gets a new MediaPlayer, and the old one is released first, so at most one
        // player exists.
        releasePlayer();
        // The index moves before the source opens, so a failed open still leaves the playlist on
        // the failed track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Set only on the remote branch below, so asset and cached sources never count as
        // streaming.
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // Folder "rock" with url "a.mp3" opens "rock/a.mp3"; an empty or null folder opens
                // "a.mp3".
                String path = (playlist.folder == null || playlist.folder.isEmpty())
                        ? currentItem.url : playlist.folder + "/" + currentItem.url;
                // openFd only works on assets stored uncompressed; its IOException reaches the
                // catch below and fails the track.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally so the descriptor is released even when setDataSource
                    // throws.
                    afd.close();
                }
            } else {
                // A downloaded copy takes priority over the network.
                String cached = getCachedFile(currentItem.url);
                if (cached != null) {
                    player.setDataSource(cached);
                } else {
                    String scheme = Uri.parse(currentItem.url).getScheme();
                    // Only http and https count as streaming; other URLs are opened the same way
                    // without being marked.
                    streaming = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                    player.setDataSource(currentItem.url);
                }
            }
            // Asynchronous: onPrepared starts playback later, and onError reports a failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers the unchecked exceptions setDataSource and prepareAsync
            // can throw; fail stops and broadcasts an error naming the track.
            fail();
            return;
        }
        // Preparing is announced only after prepareAsync was accepted, followed by TRACK_CHANGED
        // and the new title.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
    }

    /** The path of the track's downloaded file, or null when it is not in the cache. */
    private String getCachedFile(String url) {
        // Always the fixed CACHE_FILENAME; maps registered under other filenames are never
        // consulted here.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isInCache(url)) {
            String path = cache.getPath(url);
            // The map can mark a URL cached after its file was deleted; then the URL is opened
            // from the network instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Only a Playing track pauses; a pause during Preparing is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Both callers check isPaused first, so player is the prepared one.
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        // Returning early when nothing is held avoids repeated STOPPED and now-playing broadcasts.
        if (player == null && currentItem == null && state == PlayerState.Stopped) {
            return;
        }
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        sendNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        // The title is read before currentItem is cleared, so the message names the failed track.
        String message = getString(R.string.unable_to_play_track, getTitle());
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, 0);
        broadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist advances, the next track starts; otherwise playback stops and the
        // notification goes away.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Reports where the seek actually landed, which can differ from the requested ms.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(PlayerState s) {
        state = s;
        if (playlist != null) {
            // Copied onto the playlist so screens that read it see the same state.
            playlist.playerState = s;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, s.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Every state change refreshes the notification title and the foreground status.
        updateForeground();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** In the foreground with a notification while a track is loaded. */
    private void updateForeground() {
        // Stopped leaves the foreground once; Preparing, Playing and Paused keep a notification.
        if (!hasTrack()) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setOngoing(true)
                .build();
        // Reposted under the same id on each state change, which replaces the notification's
        // content.
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;
    }
}
