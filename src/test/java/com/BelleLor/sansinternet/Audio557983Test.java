/*
 * Drives the Audio557983 screen under Robolectric against one AudioService and one
 * AudioCacheService, both built in setUp and bound to the application so every bind the screen
 * makes reaches those same objects. Robolectric only records started services, so idle() drains
 * the main looper and hands each started intent by hand to the player, the ringtone service or the
 * playlist manager. Track-info tests run a local HTTP server and poll with real sleeps, because
 * the result arrives from outside the main looper. Shuffle and repeat modes live in a
 * shared-preferences file that tests seed before opening the screen and read back after a click.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio557983 player screen, each run from its start against the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio557983Test {
    /**
     * Playlist id the screen claims as its own; servicePlaylist builds under it so the screen
     * adopts the service's list, and the offline test checks the expanded list keeps it.
     */
    private static final String ID = "Audio557983/playlist_999985_503402_557983";
    /**
     * Prefix of the manager's broadcast actions; the offline test appends
     * "broadcast.PLAYLIST_NOT_LOADED" to it.
     */
    private static final String MANAGER = Audio557983_PlaylistManager.getActionPrefix();

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Counts hits on the /7.html handler; the server's thread increments it while the test thread
     * reads it, hence the atomic type.
     */
    private final AtomicInteger statusHits = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 5000 ms duration and a 10 ms preparation delay, so
        // time_total reads "0:05" and two seconds of looper time push the seek bar past 1000.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // Created once per test and shared by binding and by idle(), so whatever the screen sets
        // through either path lands on the object the assertions query.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binds made with this intent receive the binder of the audio instance above instead of a
        // freshly built service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioService.class),
            new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stops with no grace delay so the port and the server thread do not outlive the test.
            server.stop(0);
        }
    }

    private ActivityController<Audio557983> openController() {
        // setup() runs create, start, post-create, resume and visible; idle() then lets bind
        // callbacks and started services settle before any assertion.
        ActivityController<Audio557983> c = Robolectric.buildActivity(Audio557983.class).setup();
        idle();
        return c;
    }

    private Audio557983 open() {
        return openController().get();
    }

    /** Runs the main looper and hands started intents to the real services, as the system would. */
    private void idle() {
        // Five rounds, because running a started service can post more main-looper work that
        // starts further services; the fixed bound keeps a screen that keeps starting services
        // from hanging the test.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            // Each recorded start is consumed here; intents for any other component are dropped
            // without running.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    // Every start is delivered with flags 0 and start id 1.
                    audio.onStartCommand(i, 0, 1);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    // A fresh service per intent, with onHandleIntent called directly on the test
                    // thread, so its work is finished when idle() returns.
                    Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
                } else if (name.equals(Audio557983_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Audio557983_PlaylistManager.class, i).create().get().onHandleIntent(i);
                }
            }
        }
    }

    /** Grants or refuses the write-settings app-op, as the system Settings screen does. */
    private void canWrite(boolean on) {
        // MODE_ERRORED makes the screen see no write-settings permission, which sends it into its
        // permission dialog.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            android.os.Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int position) {
        // The view holder is null for a row that is not laid out, so this is only called after
        // setup has measured the list.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static SharedPreferences modes() {
        // Same file and keys (PLAYLIST_MODE, REPEAT_MODE) the screen reads on open, so tests seed
        // it before open and check it after a click.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", Context.MODE_PRIVATE);
    }

    private static int drawableRes(Activity a, int id) {
        // Compares the resource id the drawable was created from, since two loads of one drawable
        // are distinct objects.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Menu optionsMenu(Activity a) {
        // Idles first so any menu work posted by the toolbar has run before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    private void contextItem(Audio557983 a, int position, int group) {
        // Builds the menu a long-press would show, then selects the first item of the group; tests
        // pick actions by group id.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                a.onContextItemSelected(item);
                idle();
                return;
            }
        }
        // Fails the test when the row offers no entry of that group.
        throw new AssertionError("no context item of group " + group);
    }

    /** The service holds a playlist of the screen's id with these items; the screen adopts it. */
    private void servicePlaylist(String url, String type) {
        // Url, title, description and type arrays hold one entry each, giving a single-item
        // playlist of the given type.
        audio.setPlaylist(new Playlist.PlaylistExpander(ID, "Other").expand(new String[] { url },
            new String[] { "Radio" }, new String[] { "Live radio" }, new String[] { type }).build());
    }

    /** A live stream whose server answers /7.html with the given page. */
    private void serveLiveStream(String sevenHtml) throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler; the /stream path is never served, so the tests rely on the
        // screen asking for the status page at the stream's host.
        server.createContext("/7.html", x -> {
            statusHits.incrementAndGet();
            byte[] b = sevenHtml.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count of the page.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // The playlist is placed in the service before the screen opens, so the screen adopts it
        // in place of its shipped tracks.
        servicePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "LIVE_STREAM");
    }

    /** Waits for a background fetch and the info dialog it ends in; returns that dialog's view. */
    private static View awaitInfoDialog() throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, about five seconds, idling the main looper
        // each round so the posted result can build its dialog; only an AlertDialog ends the wait
        // early, so a progress dialog does not.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Returns the root of the dialog found through title_text, so later lookups search the
        // whole dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    /** How often the screen's seek-bar updater waits in the main queue. */
    private static int pendingUpdaters(Audio557983 a) throws Exception {
        // Reads private fields by reflection: the screen's runnable, the queue's head message and
        // each message's next link.
        Field updater = Audio557983.class.getDeclaredField("progressUpdater");
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        updater.setAccessible(true);
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        // Walks the queue's pending messages, counting callbacks identical to the updater; a
        // callback already running is no longer in the list.
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            n += m.getCallback() == updater.get(a) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void opensWithTitleRowsControlsAndSavedModes() {
        // Modes are seeded before open so the screen must read them at start; the service's
        // shuffle mode shows they are passed on.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio557983 a = open();

        assertEquals("Audio 557983", a.getTitle().toString());
        assertEquals("Placeholder tone two of screen 557983", text(row(a, 1), R.id.row_description));
        assertEquals(app.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(a, R.id.indicator_repeat));
        assertEquals(((ImageView) a.findViewById(R.id.play)).getColorFilter(),
            ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void rowTapPlaysAndControlsFollow() throws Exception {
        Audio557983 a = open();
        View root = a.getWindow().getDecorView();
        String second = text(row(a, 1), R.id.row_title);
        row(a, 1).performClick();
        idle();
        // Advances the clock two seconds so playback of the 5 s track moves the seek bar past 1000
        // ms; the idle() after it delivers the resulting state broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        idle();

        assertTrue(audio.isPlaying());
        assertEquals(second, text(root, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("0:05", text(root, R.id.time_total));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(root, R.id.time_current));
        // One seek-bar updater loop: replayed Playing states must not add more.
        for (int i = 0; i < 3; i++) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED)
                .putExtra(AudioService.EXTRA_STATE, "Playing"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pendingUpdaters(a));

        // Calls the listener as a user drag (fromUser true) to 4000 ms; the service position
        // reaching 4000 shows drags are passed on as seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertTrue(audio.getPosition() >= 4000);

        a.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        a.findViewById(R.id.play).performClick();
        idle();
        assertTrue(audio.isPlaying());

        // From the second track, prev returns to index 0 and next goes back to the second title.
        a.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        a.findViewById(R.id.next).performClick();
        idle();
        assertEquals(second, audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatChangeAndSurviveRestart() {
        ActivityController<Audio557983> c = openController();
        Audio557983 a = c.get();

        a.findViewById(R.id.indicator_shuffle).performClick();
        // The shuffle click stores "SHUFFLE" and hands the mode to the service at once.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(a, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The options-menu entry stores ALL_TRACKS; destroying this screen and opening a new one
        // then checks the stored modes come back as checked menu items.
        optionsMenu(a).performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        c.pause().stop().destroy();

        Audio557983 again = open();
        Menu menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        again.findViewById(R.id.indicator_repeat).performClick();
        // Starting from the stored ALL_TRACKS, one click on the repeat indicator turns repeat off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfBundledTrackShowsAssetTags() throws Exception {
        // The asset's start offset identifies it; the transform turns the descriptor the screen
        // opens into "asset@" plus that offset, the key the artist tag is registered under.
        long offset = app.getAssets().openFd("audio557983_1.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Audio557983 a = open();

        // Group 6 is the entry the test expects to open the track-info dialog for row 0.
        contextItem(a, 0, 6);
        View info = awaitInfoDialog();

        assertEquals(text(row(a, 0), R.id.row_title), text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        // No year and no stream status exist for a bundled track, so both lines stay hidden.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfLiveStreamShowsServerStatus() throws Exception {
        // The assertions expect 3 and 7 in the listener line, 128 as the bitrate, and the last
        // field as the current song.
        serveLiveStream("<html><body>3,1,10,100,7,128,Night Song</body></html>");
        Audio557983 a = open();

        contextItem(a, 0, 6);
        View info = awaitInfoDialog();

        // The title joins the playlist title and the stream's current song with two line
        // separators.
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Night Song", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 of 7") && status.contains("128 kbps"));
    }

    @Test
    public void badStatusPageGivesTitleOnlyAndIsNotAskedAgain() throws Exception {
        // A page without the expected fields yields a dialog with only the playlist title and
        // description.
        serveLiveStream("not a status page");
        Audio557983 a = open();

        contextItem(a, 0, 6);
        View info = awaitInfoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Live radio", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // The second request shows its dialog without awaiting a fetch, and the hit count staying
        // at 1 shows the failed status is remembered.
        contextItem(a, 0, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals(1, statusHits.get());
    }

    @Test
    public void trackThatCannotBeOpenedGivesToast() {
        // A file path the screen cannot open for track info.
        servicePlaylist("missing.wav", "FILE");
        Audio557983 a = open();

        contextItem(a, 0, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Only the toast appears; no info dialog is built.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void shareSendsListeningToText() {
        Audio557983 a = open();

        // Group 4 shares the row's title; the options-menu share below uses the app name instead.
        contextItem(a, 1, 4);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to " + text(row(a, 1), R.id.row_title), send.getStringExtra(Intent.EXTRA_TEXT));

        optionsMenu(a).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Sans Internet", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsAlarmSoundThroughPermissionSteps() {
        // Mounted storage and refused write-settings make the screen start from its first
        // permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(false);
        // The host's MediaStore refuses DATA (scoped storage); for this target-28 app it only records.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        Audio557983 a = open();

        // Group 3 is the alarm entry; its dialog's positive button sends the user to the system
        // write-settings screen for a result.
        contextItem(a, 1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The grant comes before the result so the screen's check passes and it moves on to ask
        // for storage permission with request code 3.
        canWrite(true);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the grant makes the screen start SetRingtoneService, which idle() runs on this
        // thread.
        a.onRequestPermissionsResult(3, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        String alarm = Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT);
        // The alarm setting now holds a MediaStore external audio URI for the track.
        assertTrue(alarm, alarm.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only puts a stream in the service's playlist; no status page is fetched here.
        serveLiveStream("");
        Audio557983 a = open();

        // Group 2 is the notification-sound entry, as the toast shows.
        contextItem(a, 0, 2);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        // The refusal comes before any service start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void offlinePlaylistIsBuiltAtOnceUnloadedOneExpandedByManager() {
        // create() only, with no start: the adapter already holds both shipped tracks and no
        // service was started, so the shipped list needs no manager run.
        ActivityController<Audio557983> c = Robolectric.buildActivity(Audio557983.class).create();
        Audio557983 a = c.get();
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNull(shadowOf(app).getNextStartedService());
        Menu menu = new android.support.v7.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        // With the shipped list in use the menu has no refresh entry.
        assertNull(menu.findItem(R.id.refresh));

        // Start through visible lets the screen bind and hand its shipped list to the service,
        // captured here as shipped.
        c.start().resume().visible();
        idle();
        Playlist shipped = audio.getPlaylist();
        // Simulates the manager reporting no saved playlist; the screen starts the manager, which
        // idle() runs, writing Audio557983_playlist.json and marking the status SAVED.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"));
        idle();
        assertEquals(PlaylistStatus.SAVED, Audio557983_PlaylistManager.readStatus(a));
        assertTrue(app.getFileStreamPath("Audio557983_playlist.json").exists());
        Playlist expanded = Audio557983_PlaylistManager.getCurrentPlaylist();
        // The expanded list differs in items from the shipped one yet keeps the id and two items,
        // and the service has adopted it.
        assertFalse(expanded.hasSameItems(shipped));
        assertEquals(ID, expanded.id);
        assertEquals(2, expanded.size());
        assertTrue(expanded.hasSameItems(audio.getPlaylist()));
    }

    @Test
    public void cacheIsBoundWithThePlayerAndSyncedWithIt() throws Exception {
        ActivityController<Audio557983> c = openController();
        // Playing row 0 then stopping and restarting the screen makes it bind the cache service
        // again, which must learn the current track.
        row(c.get(), 0).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        c.pause().stop().start();
        idle();
        // Polls up to 40 times at 50 ms, about two seconds, since the cache status may only change
        // after work outside the main looper.
        for (int i = 0; i < 40 && cache.getCacheItem("audio557983_1.wav").status != CacheItem.CacheStatus.PLAYING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem("audio557983_1.wav").status);
    }

    @Test
    public void optionsMenuStopGotoCurrentAndCheckedModes() {
        // Only repeat is seeded, so shuffle off is expected checked alongside single repeat.
        modes().edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio557983 a = open();
        row(a, 0).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        Menu menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // Stop sets the Stopped state, shows the play button and resets the current time to 0:00.
        menu.performIdentifierAction(R.id.stop, 0);
        idle();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        // After stop there is no current track to scroll to, so goto answers with a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
