/*
 * Drives the playback service under Robolectric's shadow media player, where every data source
 * reports a 1000 ms track that prepares in 10 ms unless a test swaps the provider. setUp binds the
 * service as the screens do and records its local broadcasts in received. Tests hand over a
 * playlist with give, send transport intents through the service controller, and advance the main
 * looper clock with idle or idleFor, so preparation and the ends of tracks happen in simulated
 * time. Assertions read both the service getters and the latest broadcast of each action. Further
 * tests load playlists through a playlist manager intent service and play tracks from cached files
 * through the audio cache loader.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * X prefixes extra names and B prefixes broadcast actions.
     */
    private static final String X = "com.BelleLor.sansinternet.extra.";
    private static final String B = "com.BelleLor.sansinternet.broadcast.";
    /**
     * Id given to the playlist built from resources, and the id that the PLAY intents in the
     * manager tests ask for.
     */
    private static final String PLAYLIST_ID = "Audio557262/playlist_999985_503402_557262";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: every source is a 1 s track that prepares in 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 10));
        // The filter the screens register.
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(B + "POSITION_CHANGED");
        filter.addAction(B + "TRACK_CHANGED");
        filter.addAction(B + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Bound as the screens bind it: START action, ServiceBinder.
        Intent bind = new Intent("com.BelleLor.sansinternet.audio.action.START", null, app, AudioService.class);
        // The binder holds a reference to the service instance the tests call directly.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bind);
        service = (AudioService) binder.serviceReference.get();
    }

    private Playlist assetPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The id set here is what a PLAY intent's PLAYLIST_ID is matched against.
        expander.id = PLAYLIST_ID;
        // Four parallel resource arrays supply each track's file, title, description and type.
        return expander.addTracks(app, R.array.Audio557262_track_files, R.array.Audio557262_track_titles,
                R.array.Audio557262_track_descriptions, R.array.Audio557262_track_types).build();
    }

    private Playlist playlistOf(String... urls) {
        String[] texts = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            // The same text serves as title and description, so an error message names "Track i".
            texts[i] = "Track " + i;
            types[i] = "FILE";
        }
        return new Playlist.PlaylistExpander("list", "list").expand(urls, texts, texts, types).build();
    }

    /** The screens' pattern: hand over the list, no auto-start, then a play intent. */
    private void give(Playlist p) {
        service.setPlaylist(p);
        // Index 0 and no auto-start: nothing plays until a play intent arrives.
        service.startIndex = 0;
        service.setAutoStart(false);
    }

    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != null) {
            // A track index is always sent together with PLAYER_TYPE 0, as the screens send it.
            intent.putExtra(X + "TRACK_INDEX", (int) index);
            intent.putExtra(X + "PLAYER_TYPE", 0);
        }
        // Every command uses start id 1; idle then runs the main looper tasks the command posted.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void idle() {
        // Runs only tasks that are due now; idleFor also moves the clock forward, which
        // preparation and track ends need.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent last(String action) {
        // Searches from the end, so the result is the most recent broadcast of that action, or
        // null if there was none.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(B + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : received) {
            if (i.getAction().equals(B + "STATE_CHANGED")) {
                states.add(i.getStringExtra(X + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsAnAssetTrackAndFollowsTheTransportIntents() {
        Playlist p = assetPlaylist();
        give(p);
        send(service.getPlayAction(), 1);
        // 20 ms is past the 10 ms preparation, so track 1 is playing.
        idleFor(20);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("audio557262_2.wav", service.getCurrentItem().url);
        assertEquals(AudioService.PlayerState.Playing, p.playerState);
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        // Broadcasts as the screens read them.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(0, last("STATE_CHANGED").getIntExtra(X + "PLAYER_TYPE", -1));
        assertEquals("Tone Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
        assertTrue(last("TRACK_CHANGED") != null);
        assertEquals(android.R.drawable.ic_media_play,
                shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());

        // 300 ms of play before pausing, so the paused position is at least 300.
        idleFor(300);
        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        assertTrue(paused >= 300);
        // The play button sends the current index: the paused track goes on where it was.
        send(service.getPlayAction(), p.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Playing the current index resumes from the paused position and does not restart at 0.
        assertTrue(service.getPosition() >= paused);

        service.seekTo(700);
        idle();
        assertEquals(700, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));

        send(service.getNextAction(), null);
        assertEquals(2, p.getCurrentIndex());
        // No time has passed since next, so the new track is still preparing.
        assertTrue(service.isPreparing());
        send(service.getPreviousAction(), null);
        // Previous returns to index 1, and 20 ms lets it finish preparing.
        idleFor(20);
        assertEquals("audio557262_2.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), null);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(X + "STATE"));
        assertFalse(service.hasTrack());
        // After stop there is no track, the position reads -1 and the foreground notification is
        // gone.
        assertEquals(-1, service.getPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playsAFileAndARemoteUrl() throws Exception {
        File file = new File(app.getFilesDir(), "tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes do not matter: the shadow player takes duration and preparation time from
            // the provider.
            out.write(new byte[] {1, 2, 3});
        }
        // Nothing is ever fetched from the remote url, since the provider answers for any source.
        Playlist p = playlistOf(file.getAbsolutePath(), "http://127.0.0.1:9/remote.mp3");
        give(p);
        send(service.getPlayAction(), 0);
        idleFor(20);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        send(service.getPlayAction(), 1);
        idleFor(20);
        assertTrue(service.isPlaying());
        // The file source counts as not streaming and the http url as streaming.
        assertTrue(service.isStreaming());
    }

    @Test
    public void theEndOfATrackAdvancesPerRepeatMode() {
        Playlist p = assetPlaylist();
        give(p);
        send(service.getPlayAction(), 2);
        // 1100 ms covers the 10 ms preparation plus the 1000 ms track, so the track has ended.
        idleFor(1100);
        // OFF: the last track ends and the player stops there.
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(2, p.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // With ONE_TRACK the same index 1 is kept and a track is still loaded after the end.
        idleFor(1100);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(service.hasTrack());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        idleFor(1100);
        // With ALL_TRACKS, the end of index 2 wraps around to index 0.
        assertEquals(0, p.getCurrentIndex());
        assertEquals("audio557262_1.wav", service.getCurrentItem().url);
        assertTrue(service.hasTrack());
    }

    @Test
    public void aSourceThatCannotBeOpenedIsReportedAsError() {
        Playlist p = playlistOf("missing.wav");
        give(p);
        send(service.getPlayAction(), 0);
        Intent error = last("ERROR");
        // The message is built from the track title given by playlistOf.
        assertEquals("Unable to play Track 0", error.getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertFalse(service.hasTrack());
    }

    @Test
    public void aPlaylistNotLoadedIsLoadedByItsManagerThenPlayed() throws Exception {
        new Playlist.PlaylistLoader(assetPlaylist()).save(app, "Audio557262_playlist.json");
        // The service holds a different playlist, so the PLAYLIST_ID in the intent does not match
        // it.
        give(playlistOf("other.wav"));
        // The autoplay intent as the screens build it.
        Intent play = new Intent("com.BelleLor.sansinternet.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYER_TYPE", 0);
        play.putExtra(X + "PLAYLIST_ID", PLAYLIST_ID);
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio557262_PlaylistManager.getActionPrefix());
        play.putExtra(X + "TITLE", "Tone Two");
        Intent load = Audio557262_PlaylistManager.createLoadIntent(app, "Audio557262_playlist.json");
        // The pending intent is what the service fires when it must load the playlist.
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        idle();
        // The title from the intent is taken at once, before any playlist arrives, and the fired
        // load intent is the next started service.
        assertEquals("Tone Two", service.getTitle());
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // The manager loads the file on its worker and reports the playlist to the service.
        Robolectric.buildIntentService(Audio557262_PlaylistManager.class, sent).create().handleIntent();
        idleFor(20);
        assertEquals(PLAYLIST_ID, service.getPlaylist().id);
        assertEquals("audio557262_2.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaylistThatIsNotFoundDropsTheRequest() {
        Intent play = new Intent("com.BelleLor.sansinternet.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 0);
        play.putExtra(X + "PLAYLIST_ID", PLAYLIST_ID);
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio557262_PlaylistManager.getActionPrefix());
        Intent load = Audio557262_PlaylistManager.createLoadIntent(app, "Audio557262_playlist.json");
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        idle();
        // No saved file: the manager answers PLAYLIST_NOT_LOADED.
        Robolectric.buildIntentService(Audio557262_PlaylistManager.class, load).create().handleIntent();
        idle();
        // A later load of that playlist (e.g. by a screen) starts nothing.
        AudioService.onPlaylistLoaded(assetPlaylist());
        idleFor(20);
        assertNull(service.getPlaylist());
        assertFalse(service.hasTrack());
    }

    @Test
    public void aTrackWhoseFileIsInTheCachePlaysFromThatFile() throws Exception {
        // Port 9 is never contacted; the cache entry below sends the url to a local file.
        String url = "http://127.0.0.1:9/song.mp3";
        File file = new File(app.getFilesDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        try (FileOutputStream out = app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            // One cache item maps the url to the local file, marked cached and DOWNLOADED.
            out.write(("{\"items\":[{\"key\":\"" + url + "\",\"path\":\"" + file.getAbsolutePath()
                    + "\",\"cached\":true,\"status\":\"DOWNLOADED\",\"progress\":0}]}").getBytes("UTF-8"));
        }
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "audio_cache.dat");
        // The cache loader reads that file before anything is played.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        // Only the cached file can be opened, not the URL.
        DataSource cached = DataSource.toDataSource(file.getAbsolutePath());
        // Only the cached file gets media info; any other source gets null and cannot be opened,
        // so playback succeeding proves the service used the cached path.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(cached) ? new MediaInfo(1000, 10) : null);
        give(playlistOf(url));
        send(service.getPlayAction(), 0);
        idleFor(20);
        assertTrue(service.isPlaying());
        // Played from the local file, so it does not count as streaming.
        assertFalse(service.isStreaming());
    }
}
