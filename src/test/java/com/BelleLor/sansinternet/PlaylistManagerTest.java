/*
 * Parameterized Robolectric tests that run once for each of six Audio<n>_PlaylistManager
 * IntentService classes, found by reflection from the screen number. Each test starts the service
 * with action intents named under that manager's prefix. A LocalBroadcastManager receiver queues
 * the broadcasts it answers with, and await takes them in arrival order and checks each action.
 * The manager's static accessors for current playlist, status and load intent are found by trying
 * a list of candidate names, so one test body fits managers whose method names differ. Playlists
 * are written to the app's private storage as test_playlist.json.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** The four jobs of each of the six playlist managers, driven by their intents as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one prefix across managers, while actions and broadcasts use the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.BelleLor.sansinternet.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /**
     * The name pattern labels each run with its screen number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> rows = new ArrayList<>();
        for (String s : new String[] {"557241", "557262", "557952", "557978", "557983", "559545"}) {
            rows.add(new Object[] {s});
        }
        return rows;
    }

    private final String screen;
    private final Class<?> manager;
    private final String prefix;
    private Application app;
    private ServiceController<? extends IntentService> service;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            received.add(i);
        }
    };
    private int startId;

    public PlaylistManagerTest(String screen) throws Exception {
        this.screen = screen;
        // Fails construction with ClassNotFoundException if a screen has no manager class.
        manager = Class.forName("com.BelleLor.sansinternet.Audio" + screen + "_PlaylistManager");
        // For screen 557241 this gives "com.BelleLor.sansinternet.Audio557241.PlaylistManager.".
        prefix = "com.BelleLor.sansinternet.Audio" + screen + ".PlaylistManager.";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five broadcasts are captured, and any other action the manager sends is not
        // seen by await.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created here, and every command goes through start. The cast is unchecked because
        // manager is a Class<?>.
        service = Robolectric.buildService((Class<? extends IntentService>) manager).create();
    }

    @After
    public void tearDown() {
        // Unregistering keeps receivers from earlier runs from filling the list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.destroy();
    }

    /** Calls the first of the named static methods this manager declares. */
    private Object call(String names, Object... args) throws Exception {
        // Matches by name and parameter count only, and getDeclaredMethods has no fixed order. The
        // null receiver works only for static methods, and setAccessible lets private ones be
        // called.
        for (Method m : manager.getDeclaredMethods()) {
            if (Arrays.asList(names.split(",")).contains(m.getName()) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }

    private Playlist playlist() throws Exception {
        return (Playlist) call("getCurrentPlaylist,getLoadedPlaylist");
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("getStatus,readStatus", (ContextWrapper) app);
    }

    private Intent action(String name) {
        // An explicit intent to this manager that names FILE by default. A later putExtra with the
        // same key replaces it, as the missing.json load does.
        return new Intent(prefix + "action." + name, null, app, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    private void start(Intent i) {
        // Each command gets a new start id, counting up from 1.
        service.withIntent(i).startCommand(0, ++startId);
    }

    /** Waits for the next broadcast of the manager and checks its action. */
    private Intent await(String broadcast) throws Exception {
        // Polls up to 1000 times at 10 ms, about 10 seconds. The sleep gives the manager's work
        // time to post, and the idle delivers what was posted.
        for (int n = 0; n < 1000 && received.isEmpty(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no broadcast, expected " + broadcast, !received.isEmpty());
        // Removing from the head keeps arrival order, so consecutive awaits check the sequence of
        // broadcasts.
        Intent i = received.remove(0);
        assertEquals(prefix + "broadcast." + broadcast, i.getAction());
        return i;
    }

    private void write(String name, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Two items without descriptions, so describe shows an empty description for each.
     */
    private static String json(long timestamp) {
        return "{\"timestamp\":" + timestamp + ",\"id\":\"pl-1\",\"name\":\"Saved\",\"repeatMode\":\"ALL_TRACKS\","
                + "\"items\":[{\"url\":\"a.wav\",\"title\":\"A\",\"type\":\"FILE\"},"
                + "{\"url\":\"http://127.0.0.1/live\",\"title\":\"B\",\"type\":\"LIVE_STREAM\"}]}";
    }

    private int array(String part) {
        // getIdentifier returns 0 when the screen has no such array.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + part, "array", app.getPackageName());
    }

    /**
     * A flat string of the playlist's id, name and modes, plus url, title, description and type
     * for each item, so two playlists compare with one assertEquals.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.repeatMode + "|" + p.shuffleMode);
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            s.append("|").append(t.url).append(",").append(t.title).append(",").append(t.description).append(",").append(t.type);
        }
        return s.toString();
    }

    @Test
    public void loadReportsFreshMissingStaleAndUnreadableFiles() throws Exception {
        write(FILE, json(System.currentTimeMillis()));
        // Uses the manager's own load intent factory instead of action("LOAD").
        start((Intent) call("createLoadIntent,newLoadIntent,buildLoadIntent", app, FILE));
        assertEquals("pl-1", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The JSON has no shuffleMode and no descriptions, and the loaded playlist shows
        // SEQUENTIAL and empty strings for them.
        assertEquals("pl-1|Saved|ALL_TRACKS|SEQUENTIAL|a.wav,A,,FILE|http://127.0.0.1/live,B,,LIVE_STREAM",
                describe(playlist()));
        assertEquals(PlaylistStatus.FRESH, status());

        start(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The file is now 7200000 ms (2 h) old, and the 3600000 ms (1 h) limit below makes it
        // STALE.
        write(FILE, json(System.currentTimeMillis() - 7200000L));
        start(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        write(FILE, "not a playlist");
        // Content that fails to parse gives ERROR_LOADING.
        start(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Failed loads leave the earlier playlist pl-1 as the current one.
        assertEquals("pl-1", playlist().id);
    }

    @Test
    public void expandBuildsTheScreenArraysAndSavesThem() throws Exception {
        // A shell that has only an id is set as current, so EXPAND fills it from this screen's
        // arrays.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.id = "Audio" + screen + "/playlist";
        call("setCurrentPlaylist,setLoadedPlaylist", shell.build());
        // The player waits to play the second track of this playlist.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 10));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Asks the player for track 1 of the shell playlist, named by id together with the
        // manager's prefix. The test later expects the player to hold the expanded playlist with
        // that track current.
        player.withIntent(new Intent("com.BelleLor.sansinternet.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.BelleLor.sansinternet.extra.TRACK_INDEX", 1)
                .putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_ID", shell.id)
                .putExtra("com.BelleLor.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", prefix)).startCommand(0, 1);
        // Passes this screen's four array ids and asks for a save after the expand.
        start(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // EXPANDED must arrive before SAVED.
        assertEquals(shell.id, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = playlist();
        String[] files = app.getResources().getStringArray(array("files"));
        String[] titles = app.getResources().getStringArray(array("titles"));
        assertEquals(files.length, expanded.size());
        assertEquals(files[1], expanded.getUrl(1));
        assertEquals(titles[1], expanded.getItem(1).title);
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(describe(expanded), describe(player.get().getPlaylist()));
        assertEquals(files[1], player.get().getCurrentItem().url);
        player.destroy();

        // A separate loader reads the saved file, which shows the file alone holds the whole
        // playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(describe(expanded), describe(loader.buildPlaylist(app)));
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadReadsBack() throws Exception {
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander("pl-2", "Mine");
        // Non-default modes show that both survive the save and load round trip.
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist p = b.expand(new String[] {"x.wav", "y.wav"}, new String[] {"X", "Y"},
                new String[] {"first", "second"}, new String[] {"FILE", "LIVE_STREAM"}).build();
        call("setCurrentPlaylist,setLoadedPlaylist", p);
        start(action("SAVE"));
        await("PLAYLIST_SAVED");
        // Clearing the current playlist means a pass proves the load supplied it. The (Object)
        // cast passes one null argument instead of a null varargs array, which would fail on
        // args.length.
        call("setCurrentPlaylist,setLoadedPlaylist", (Object) null);

        // The file was just saved, so a one-minute limit accepts it.
        start(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        await("PLAYLIST_LOADED");
        assertEquals(describe(p), describe(playlist()));
    }

    @Test
    public void cancelDuringLoadReportsCancelled() throws Exception {
        // A named pipe at the playlist path blocks the reader on open until a writer opens it.
        // This needs the mkfifo tool, whose exit code must be 0.
        File fifo = app.getFileStreamPath(FILE);
        fifo.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        start(action("LOAD"));
        // The load now waits for the pipe to be written; its status is readable meanwhile.
        for (int n = 0; n < 500 && status() != PlaylistStatus.LOADING; n++) {
            Thread.sleep(10);
        }
        assertEquals(PlaylistStatus.LOADING, status());
        start(action("CANCEL"));
        // Opening the pipe for writing releases the blocked reader. If no reader is left, the open
        // can block for good, and marking the thread as a daemon keeps it from holding the JVM.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(fifo)) {
                out.write(json(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the reader is gone
            }
        });
        writer.setDaemon(true);
        writer.start();
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void cancelBeforeExpandReportsCancelledOnce() throws Exception {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.id = "Audio" + screen + "/playlist";
        call("setCurrentPlaylist,setLoadedPlaylist", shell.build());
        // CANCEL is sent before EXPAND, and the test expects the expand to be the one cancelled.
        start(action("CANCEL"));
        start(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")));
        // A save, which no cancel stops, marks the end of the expand request.
        start(action("SAVE"));
        // Exactly one ERROR must come before SAVED, because await takes broadcasts in order and a
        // second cancel broadcast would fail the next action check.
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        await("PLAYLIST_SAVED");
    }
}
