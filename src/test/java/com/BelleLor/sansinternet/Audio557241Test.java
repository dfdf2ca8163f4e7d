/*
 * Drives the Audio557241 activity under Robolectric, with AudioService and AudioCacheService
 * created once per test and handed to every bind, media playback and metadata shadowed, and a
 * local HTTP server answering a stream's /7.html page. Each test opens the screen through open(),
 * which idles the main looper and passes every started service intent to the matching service by
 * hand. idle() repeats this so that work queued by one component can reach the next. Tests act
 * through rows, context menus, the toolbar menu and the control buttons. They then assert on
 * views, toasts, dialogs, saved preferences, service state, settings and written files.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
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

import java.io.File;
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

/** The jobs of the Audio557241 player screen, run from its start against the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio557241Test {
    /**
     * The playlist id the screen uses; servicePlaylist files its playlist under it so the screen
     * adopts it on binding, and the expansion test expects the manager's playlist to carry it.
     */
    private static final String ID = "Audio557241/playlist_999985_503402_557241";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Started only by liveStream; null in every other test, which tearDown relies on.
     */
    private HttpServer server;
    /**
     * Counts requests to /7.html, showing whether a status page was fetched again.
     */
    private final AtomicInteger statusHits = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 5000 ms duration and a 10 ms preparation delay, which the
        // seek bar maximum and the 0:05 total time depend on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // Created once per test; the same instances answer every bind, so tests can read their
        // state directly.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // AudioService is bound by component name and AudioCacheService by its exact intent, each
        // answered with the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test.
        if (server != null) {
            server.stop(0);
        }
    }

    private ActivityController<Audio557241> open() {
        // setup runs create, start, postCreate, resume and visible; the extra idle lets bindings
        // and the first service replies arrive before any assertion.
        ActivityController<Audio557241> c = Robolectric.buildActivity(Audio557241.class).setup();
        idle();
        return c;
    }

    /** Runs the main looper and hands the started intents to the real services, as the system would. */
    private void idle() {
        // Five rounds let a service started in one round, or a message it posts, be handled in a
        // later round; intents for other components are taken off the queue and ignored.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    // AudioService intents go to the one shared instance, as a running service
                    // would receive them.
                    audio.onStartCommand(i, 0, 1);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    // The other two components get a fresh instance per intent, and onHandleIntent
                    // runs at once on the test thread rather than on a worker.
                    Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
                } else if (name.equals(Audio557241_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Audio557241_PlaylistManager.class, i).create().get().onHandleIntent(i);
                }
            }
        }
    }

    private void canWrite(boolean on) {
        // Toggles whether this package may write system settings; MODE_ERRORED denies it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            android.os.Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int position) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so only positions
        // already on screen can be used.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static SharedPreferences modes() {
        // The saved playlist and repeat modes live in this preferences file; tests seed it before
        // opening and read it after toggles.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", Context.MODE_PRIVATE);
    }

    private static int drawableRes(Activity a, int id) {
        // Identifies which icon an ImageView shows by the resource id its drawable was created
        // from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Menu optionsMenu(Activity a) {
        // Idling first lets a pending menu invalidation rebuild the toolbar menu before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    private void contextItem(Audio557241 a, int position, int group) {
        // Builds the menu a long-press on the row would show; entries are matched by group id, and
        // the first entry of that group is chosen.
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
        // A group with no entry fails the test at once instead of silently doing nothing.
        throw new AssertionError("no context item of group " + group);
    }

    /** Gives the service a playlist under the screen's id; the screen adopts it when it binds. */
    private void servicePlaylist(String url, String title, String type) {
        // A one-item playlist built from parallel single-element arrays of URL, title, description
        // "About <title>" and item type.
        audio.setPlaylist(new Playlist.PlaylistExpander(ID, "Other").expand(new String[] { url },
            new String[] { title }, new String[] { "About " + title }, new String[] { type }).build());
    }

    /** A live stream whose server answers /7.html with the given page. */
    private void liveStream(String sevenHtml) throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            statusHits.incrementAndGet();
            byte[] b = sevenHtml.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 page, not its character count.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // The stream URL shares host and port with this server, because the status task requests
        // /7.html on the stream's own host and port.
        servicePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "LIVE_STREAM");
    }

    /** Waits for a background fetch and its result posted back to the main thread; returns the info view. */
    private static View awaitInfo() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
        // the task's result is delivered; a ProgressDialog is not the support AlertDialog, so the
        // loop keeps waiting while only the progress dialog is up.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The info dialog's content is reached through the root view of its title field.
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    @Test
    public void opensWithTitleRowsControlsAndSavedModes() {
        // Seeding both modes before opening checks that the screen restores them on start.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio557241 a = open().get();

        assertEquals("Audio 557241", a.getTitle().toString());
        assertEquals("Tone One", text(row(a, 0), R.id.row_title));
        assertEquals("Placeholder tone two of screen 557241", text(row(a, 1), R.id.row_description));
        assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // The saved ONE_TRACK mode is expected to pick the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(a, R.id.indicator_repeat));
        // With shuffle saved as on, the shuffle indicator is expected to carry the same colour
        // filter as the play button.
        assertEquals(((ImageView) a.findViewById(R.id.play)).getColorFilter(),
            ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void rowTapPlaysAndControlsFollow() throws Exception {
        ActivityController<Audio557241> c = open();
        Audio557241 a = c.get();
        View root = a.getWindow().getDecorView();
        row(a, 0).performClick();
        idle();
        // Advancing two seconds lets the 10 ms preparation finish and playback move on, so
        // progress reaches at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        idle();

        assertTrue(audio.isPlaying());
        assertEquals("Tone One", text(root, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("0:05", text(root, R.id.time_total));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        // The current time must match TimeFormatter applied to the bar's progress; for example
        // 1500 ms gives 0:01.
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(root, R.id.time_current));

        // fromUser set to true acts as a drag; the service is expected to seek to 4000 ms or
        // beyond.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertTrue(audio.getPosition() >= 4000);

        // Pause and play are expected to swap which of the two buttons is visible.
        a.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        a.findViewById(R.id.play).performClick();
        idle();
        assertTrue(audio.isPlaying());

        // Next and then previous should land on the second row's track and then on the first.
        a.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Tone Two", audio.getCurrentItem().title);
        a.findViewById(R.id.prev).performClick();
        idle();
        assertEquals("Tone One", audio.getCurrentItem().title);

        // The cache service is bound with the player, and its sync marks the playing row.
        c.pause().stop().start();
        // Restarting the activity binds the services again; the loop waits up to two seconds for
        // the first bundled track's cache entry to be marked PLAYING.
        for (int i = 0; i < 40 && cache.getCacheItem("audio557241_1.wav").status != CacheItem.CacheStatus.PLAYING; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem("audio557241_1.wav").status);

        // Stopping from the toolbar menu resets both the player state and the shown time to 0:00.
        optionsMenu(a).performIdentifierAction(R.id.stop, 0);
        idle();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(root, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndSurviveRestart() {
        ActivityController<Audio557241> c = open();
        Audio557241 a = c.get();

        // A shuffle tap is expected to update the toast, the saved preference and the service mode
        // without any idle.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // With no saved mode, one tap gives ONE_TRACK; later, a tap from ALL_TRACKS gives off.
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(a, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        optionsMenu(a).performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableRes(a, R.id.indicator_repeat));
        // Destroying and opening a new instance checks that both modes carry over to a fresh
        // activity and its menu.
        c.pause().stop().destroy();

        Audio557241 again = open().get();
        Menu menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfBundledTrackShowsAssetTags() throws Exception {
        // The asset's start offset identifies its file descriptor; the transform names descriptor
        // sources asset@<offset>, so the shadow metadata below belongs to exactly this asset.
        long offset = app.getAssets().openFd("audio557241_1.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        DataSource ds = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Audio557241 a = open().get();

        // Group 6 is the track-info entry; with no album tag set, the album line is expected to be
        // hidden.
        contextItem(a, 0, 6);
        View info = awaitInfo();

        assertEquals("Tone One", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Placeholder tone one of screen 557241", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfLiveStreamShowsServerStatus() throws Exception {
        // The page splits into listeners 3, status 1, peak 10, maximum 100, unique 7, bitrate 128
        // and the song "Night Song"; the view should show 3 of 7 listeners and 128 kbps.
        liveStream("<html><body>3,1,10,100,7,128,Night Song</body></html>");
        Audio557241 a = open().get();

        contextItem(a, 0, 6);
        View info = awaitInfo();
        // The title is expected to combine the playlist title with the song from the status page.
        assertTrue(text(info, R.id.title_text).startsWith("Radio") && text(info, R.id.title_text).endsWith("Night Song"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 of 7") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void badStatusPageGivesTitleOnlyAndIsNotAskedAgain() throws Exception {
        // This page has no commas, so the first number fails to parse and the task reports code
        // -1; only the playlist's title and description remain.
        liveStream("not a status page");
        Audio557241 a = open().get();

        contextItem(a, 0, 6);
        View info = awaitInfo();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("About Radio", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // The second request shows a dialog at once and statusHits stays at 1, so a -1 result is
        // expected to be remembered rather than fetched again.
        contextItem(a, 0, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView(), R.id.title_text));
        assertEquals(1, statusHits.get());
    }

    @Test
    public void unopenableItemToastsUnableToGetTrackInfo() {
        // A relative file path that does not exist; the screen is expected to toast and leave its
        // progress dialog as the latest dialog.
        servicePlaylist("missing557241.wav", "Gone", "FILE");
        Audio557241 a = open().get();

        contextItem(a, 0, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void shareSendsListeningToText() {
        Audio557241 a = open().get();

        // Group 4 is share; the text names the row's track, while the toolbar share names the app.
        contextItem(a, 1, 4);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Tone Two", send.getStringExtra(Intent.EXTRA_TEXT));

        optionsMenu(a).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Sans Internet", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsAlarmSoundThroughPermissionSteps() {
        // Storage is mounted and settings writes are denied at first, so the screen has to pass
        // through the write-settings screen before asking for storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(false);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        Audio557241 a = open().get();

        // Group 3 on the second row asks to set Tone Two as the alarm; the dialog's positive
        // button opens the system write-settings screen for a result.
        contextItem(a, 1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWrite(true);
        // Returning from settings with writes allowed leads to the storage permission request with
        // request code 3.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(3, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_GRANTED });
        // Peeking, before idle() consumes it, shows that the queued ringtone intent carries the
        // second row's item.
        assertEquals("Tone Two", ((AudioItem) shadowOf(app).peekNextStartedService().getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        idle();
        // The ringtone service copied the row's track into the public alarms folder.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "Tone Two.wav").exists());
        // The service stores the new MediaStore row's URI as ALARM_ALERT, so the value begins with
        // the external audio table URI.
        String alarm = Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT);
        assertTrue(alarm, alarm != null && alarm.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The empty page is never requested; the live-stream item type alone is expected to make
        // the screen refuse.
        liveStream("");
        Audio557241 a = open().get();

        // Group 1 is set-as-ringtone; a refusal starts no service, leaving the queue empty.
        contextItem(a, 0, 1);
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shippedPlaylistIsBuiltAtOnceAndExpansionGoesThroughTheManager() {
        // Only create runs, so nothing is bound: the shipped two-track playlist shows at once, no
        // service is started, and the menu has no refresh entry.
        Audio557241 first = Robolectric.buildActivity(Audio557241.class).create().get();
        assertEquals(2, ((RecyclerView) first.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNull(shadowOf(app).getNextStartedService());
        Menu menu = new android.support.v7.view.menu.MenuBuilder(first);
        first.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));

        // No stored playlist: the manager's "not loaded" makes the screen ask it to expand and save.
        Audio557241 a = open().get();
        // The manager's load runs by hand against the stored file name; the screen's reply is then
        // carried out by idle().
        Intent load = Audio557241_PlaylistManager.createLoadIntent(app, "Audio557241_playlist.json");
        Robolectric.buildService(Audio557241_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        Playlist expanded = Audio557241_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.id);
        // The screen's adapter is expected to hold the very item objects of the manager's current
        // playlist, not copies.
        assertSame(expanded.getItem(1), ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(1));
        assertTrue(new File(app.getFilesDir(), "Audio557241_playlist.json").exists());
    }

    @Test
    public void optionsMenuStopsGoesToCurrentAndChecksModes() {
        // Only repeat is seeded, so shuffle is expected to show as off.
        modes().edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio557241 a = open().get();

        Menu menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_all).isChecked());

        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // The menu fetched before invalidation is still used for later actions; only the check
        // reads the rebuilt menu.
        a.invalidateOptionsMenu();
        assertTrue(optionsMenu(a).findItem(R.id.shuffle_mode_on).isChecked());

        // With nothing played yet, going to the current track only shows a toast.
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(a, 0).performClick();
        idle();
        // Stop is tried after a row tap has started playback, so there is something to stop.
        menu.performIdentifierAction(R.id.stop, 0);
        idle();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
    }
}
