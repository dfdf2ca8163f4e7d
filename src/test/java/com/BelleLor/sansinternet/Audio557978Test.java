/*
 * Drives the Audio557978 screen under Robolectric against real AudioService and AudioCacheService
 * instances, which setUp creates and registers so that the screen's binds reach them. Each test
 * opens the screen with open(), acts through rows, buttons, menus, context-menu groups or
 * broadcasts, and calls idle() after each step so main-looper work and queued startService intents
 * reach the services before the assertions run. The tests share the saved mode preferences, the
 * media player's fixed 5000 ms duration, and an optional local HttpServer that serveLiveStream
 * starts and tearDown stops. Fetches that run off the main looper are awaited by polling with
 * short sleeps, as in awaitDialog.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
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
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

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

/** The jobs of the Audio557978 player screen, run from its start against the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio557978Test {
    /**
     * Playlist id that serveLiveStream hands to the expander when it builds the one-track live
     * playlist.
     */
    private static final String ID = "Audio557978/playlist_999985_503402_557978";

    private Application app;
    /**
     * Each test gets a fresh instance from setUp, and idle() delivers started intents to this same
     * object, so assertions on it see exactly what the screen asked for.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Stays null unless serveLiveStream ran; tearDown checks it so that tests without a server do
     * not fail there.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 5000 ms duration and a 10 ms preparation delay, which is
        // where the "0:05" total and the seek bar maximum of 5000 in the tests come from.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // Created but never started; start commands arrive later, one by one, through idle().
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding the AudioService component returns audio's own binder, so the screen and the
        // test talk to one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service is matched by the exact intent as well as by its component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Zero delay closes the server at once and frees its port before the next test.
            server.stop(0);
        }
    }

    private ActivityController<Audio557978> open() {
        // setup() runs create, start, postCreate, resume and visible; the idle that follows lets
        // the work posted during those steps, and any services it starts, finish before the test
        // looks at the screen.
        ActivityController<Audio557978> c = Robolectric.buildActivity(Audio557978.class).setup();
        idle();
        return c;
    }

    /** Runs the main looper and hands the started intents to the real services, as the system would. */
    private void idle() {
        // Several rounds are needed because a delivered start command can post more main-thread
        // work, which may start further services; five is a fixed bound, not a loop until quiet.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            // Drains every queued start intent; intents for services other than the two handled
            // below are popped and dropped, so a test that wants to inspect one must read it
            // before calling idle().
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    // Flags are always 0 and the start id is always 1, whatever number of intents
                    // were delivered before.
                    audio.onStartCommand(i, 0, 1);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    // A new service is built for each intent, and its handler is called directly
                    // on the test thread, so the work is done before idle() returns.
                    Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
                }
            }
        }
    }

    /** Grants or refuses the write-settings app-op, as the system Settings screen does. */
    private void canWrite(boolean on) {
        // MODE_ERRORED is what a refused grant looks like to the app-op check, and MODE_ALLOWED is
        // a granted one.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            android.os.Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        // Only works for laid-out rows; a position with no view holder returns null and ends in a
        // NullPointerException.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static SharedPreferences modes() {
        // Tests write this file before open() to seed the modes and read it after clicks to see
        // what the screen saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", Context.MODE_PRIVATE);
    }

    private static int drawableRes(Activity a, int id) {
        // Gives the resource id the drawable was inflated from, so the repeat icon can be compared
        // by id rather than by pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Menu optionsMenu(Activity a) {
        // Idling first lets a menu that was invalidated earlier be rebuilt before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    private void contextItem(Audio557978 a, int position, int group) {
        // Builds the context menu by hand instead of simulating a long press; createContextMenu
        // fills it through the row's registered handler.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        // The first item whose group matches is picked, so tests address entries by group id,
        // never by item id or position.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                a.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    /** Puts a playlist with one live stream on a local server into the service, under the screen's id. */
    private void serveLiveStream(String sevenHtml) throws Exception {
        // Port 0 asks the system for a free port on loopback, and the real port is read back to
        // build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the status page is served; a request for the stream path itself matches no context
        // and gets a 404.
        server.createContext("/7.html", x -> {
            byte[] b = sevenHtml.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count; for an empty page it is
            // 0, which HttpServer treats as a chunked body, ended by close().
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Parallel one-element arrays give url, title, description and track type for a single
        // track; "LIVE_STREAM" marks it as a stream rather than a bundled file.
        audio.setPlaylist(new Playlist.PlaylistExpander(ID, "Live").expand(new String[] { url },
            new String[] { "Radio" }, new String[] { "Live radio" }, new String[] { "LIVE_STREAM" }).build());
    }

    /** Waits for a background fetch and its result posted back to the main thread. */
    private static void awaitDialog(Class<?> type) throws InterruptedException {
        // Tries up to 100 times at 50 ms, about five seconds, and never fails by itself; if the
        // dialog never shows, the caller's next assertions fail.
        for (int i = 0; i < 100 && !type.isInstance(ShadowDialog.getLatestDialog()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensWithTitleRowsControlsAndSavedModes() {
        // commit() writes synchronously, so the values are on disk before the screen starts.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio557978 a = open().get();

        assertEquals("Audio 557978", a.getTitle().toString());
        assertEquals("Tone One", ((TextView) row(a, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tone Two", ((TextView) row(a, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(a, R.id.indicator_repeat));
        // Shuffle on takes the play button's colour.
        assertEquals(((ImageView) a.findViewById(R.id.play)).getColorFilter(),
            ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void rowTapPlaysAndControlsFollow() {
        Audio557978 a = open().get();
        // The click reaches the service through idle(), then two simulated seconds let the 10 ms
        // preparation finish and the seek bar updater tick; the second idle() handles anything
        // posted meanwhile.
        row(a, 0).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        idle();

        assertTrue(audio.isPlaying());
        assertEquals("Tone One", audio.getCurrentItem().title);
        assertEquals("Tone One", text(a, R.id.track_title));
        assertTrue(row(a, 0).isActivated());
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("0:05", text(a, R.id.time_total));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // After two simulated seconds of play, the progress must have moved past one second.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(a, R.id.time_current));

        // Calls the listener with fromUser true, as a drag would, which the service sees as a seek
        // to 4000 ms.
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
        // Resuming keeps the seeked position instead of restarting the track.
        assertTrue(audio.getPosition() >= 4000);

        a.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Tone Two", text(a, R.id.track_title));
        a.findViewById(R.id.prev).performClick();
        idle();
        assertEquals("Tone One", text(a, R.id.track_title));

        optionsMenu(a).performIdentifierAction(R.id.stop, 0);
        idle();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // Stopping resets the elapsed time shown to zero.
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndSurviveRestart() {
        ActivityController<Audio557978> c = open();
        Audio557978 a = c.get();

        // A tap on the shuffle indicator both saves the mode and passes it to the service, with no
        // idle needed.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(a, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // Choosing the menu entry for all tracks replaces the single-track mode set by the tap
        // above.
        optionsMenu(a).performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableRes(a, R.id.indicator_repeat));
        // Destroying the first screen makes the second open start from scratch, so anything it
        // shows must come from the saved preferences.
        c.pause().stop().destroy();

        Audio557978 again = open().get();
        assertEquals(((ImageView) again.findViewById(R.id.play)).getColorFilter(),
            ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // From the saved ALL_TRACKS mode one more tap turns repeat off, which shows that the mode
        // was restored rather than reset to its default.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfBundledTrackShowsAssetTags() throws Exception {
        // The asset's start offset inside the package is the only value that tells its file
        // descriptor apart here.
        long offset = app.getAssets().openFd("audio557978_1.wav").getStartOffset();
        // Every file descriptor is turned into "asset@" plus its offset, so the data source the
        // screen opens for the bundled track equals the key the title tag is registered under
        // next.
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
            MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        Audio557978 a = open().get();

        // The group 6 entry on the first row starts the flow checked here: a busy dialog first,
        // then an info dialog once the background work is done.
        contextItem(a, 0, 6);
        Dialog busy = ShadowDialog.getLatestDialog();
        // The progress dialog is already showing right after the selection, before any looper work
        // runs.
        assertTrue(busy instanceof ProgressDialog && busy.isShowing());
        awaitDialog(android.support.v7.app.AlertDialog.class);
        // No managed dialog with id 3 is left once the info dialog is up.
        assertNull(shadowOf(a).getDialogById(3));

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        // Only the two ends of the title are fixed: the playlist title first and the file's tag
        // last.
        assertTrue(title, title.startsWith("Tone One") && title.endsWith("Tagged Tone"));
        assertEquals("Placeholder tone one of screen 557978",
            ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfLiveStreamShowsServerStatus() throws Exception {
        // The values asserted below come from this line: 3 and 7 give the listener count, 128 the
        // bitrate, and the last field the song title.
        serveLiveStream("<html><body>3,1,10,100,7,128,Night Song</body></html>");
        Audio557978 a = open().get();

        contextItem(a, 0, 6);
        awaitDialog(android.support.v7.app.AlertDialog.class);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 of 7") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoWithoutMetadataStillEndsInDialog() throws Exception {
        // A page that is not comma-separated data leaves the title as the playlist title alone and
        // hides the status text.
        serveLiveStream("not a status page");
        Audio557978 a = open().get();

        contextItem(a, 0, 6);
        awaitDialog(android.support.v7.app.AlertDialog.class);

        assertNull(shadowOf(a).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsListeningToText() {
        Audio557978 a = open().get();

        // The group 4 entry on the second row starts a send chooser whose text names that row's
        // track.
        contextItem(a, 1, 4);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Tone Two", send.getStringExtra(Intent.EXTRA_TEXT));

        // The toolbar share entry has no track, so its text names the app instead.
        optionsMenu(a).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Sans Internet", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsNotificationSoundThroughPermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings starts refused, so the screen must send the user to the system Settings
        // screen first.
        canWrite(false);
        // The host's stand-in MediaStore models scoped storage, which this target-28 app predates: record only.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        Audio557978 a = open().get();

        contextItem(a, 0, 2);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog is what starts the Settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWrite(true);
        // The grant is set before the result is delivered, so the screen's recheck succeeds and
        // moves on to asking for storage permission with request code 2.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission answer is handed to the screen directly, just as the system would hand it
        // back.
        a.onRequestPermissionsResult(2, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        // The first recorded insert is the new audio row; its DATA path must point at a non-empty
        // file on external storage.
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
        String sound = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        assertTrue(sound, sound.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void liveStreamIsRefusedAsAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serveLiveStream("");
        Audio557978 a = open().get();

        contextItem(a, 0, 3);
        // Nothing was started for the live stream; this is checked before idle(), since idle()
        // would drain and drop a queued intent.
        assertNull(shadowOf(app).getNextStartedService());
        idle();
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shippedPlaylistIsBuiltAtOnceWithoutRefresh() throws Exception {
        // Only create() runs, yet the adapter already holds both shipped tracks and no service was
        // started to get them.
        Audio557978 a = Robolectric.buildActivity(Audio557978.class).create().get();
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNull(shadowOf(app).getNextStartedService());

        // A fresh MenuBuilder shows what onCreateOptionsMenu puts in by itself: no refresh entry,
        // with share first.
        Menu menu = new android.support.v7.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertEquals(R.id.share, menu.getItem(0).getItemId());

        // The manager's NOT_LOADED answer sends the screen to it to expand; the screen adopts the result.
        a = open().get();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(Audio557978_PlaylistManager.broadcast.NOT_LOADED)
            .addCategory(Intent.CATEGORY_DEFAULT));
        // Only the main looper is idled, not idle(), because idle() would pop and drop the expand
        // intent read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(Audio557978_PlaylistManager.ACTION_EXPAND, expand.getAction());
        assertEquals(R.array.Audio557978_track_files, expand.getIntExtra(Audio557978_PlaylistManager.EXTRA_FILES_RES_ID, 0));
        assertEquals(R.array.Audio557978_track_titles, expand.getIntExtra(Audio557978_PlaylistManager.EXTRA_TITLES_RES_ID, 0));
        assertEquals(R.array.Audio557978_track_descriptions,
            expand.getIntExtra(Audio557978_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0));
        assertEquals(R.array.Audio557978_track_types, expand.getIntExtra(Audio557978_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0));
        // The intent service handles the expand request synchronously on the test thread, and
        // idle() then carries its result back to the screen and the audio service.
        Robolectric.buildIntentService(Audio557978_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        idle();
        Playlist expanded = Audio557978_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, expanded.size());
        // The screen's private field and the service must both hold the very same Playlist object
        // the manager expanded, not copies.
        assertSame(expanded, field(Audio557978.class, "playlist", a));
        assertSame(expanded, audio.getPlaylist());
    }

    @Test
    public void optionsMenuGotoCurrentAndCheckedModes() {
        modes().edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio557978 a = open().get();

        Menu menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        a.invalidateOptionsMenu();
        assertTrue(optionsMenu(a).findItem(R.id.shuffle_mode_on).isChecked());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseAndResumeKeepOneSeekBarUpdater() throws Exception {
        Audio557978 a = open().get();
        row(a, 0).performClick();
        idle();
        a.findViewById(R.id.pause).performClick();
        idle();
        a.findViewById(R.id.play).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        // The updater is compared by identity, so this is the exact Runnable the screen posts.
        Object updater = field(Audio557978.class, "progressUpdater", a);
        int pending = 0;
        // Walks the main queue's linked message list through its private fields and counts
        // messages whose callback is the updater; exactly one shows that pause and play did not
        // stack extra updaters.
        for (Object m = field(MessageQueue.class, "mMessages", Looper.getMainLooper().getQueue()); m != null; m = field(Message.class, "next", m)) {
            pending += (((Message) m).getCallback() == updater ? 1 : 0);
        }
        assertEquals(1, pending);
    }

    private static Object field(Class<?> c, String name, Object o) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones, and throws
        // if the name is absent.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void cacheServiceIsBoundAndItsSyncFollowsThePlayer() throws Exception {
        ActivityController<Audio557978> c = open();
        row(c.get(), 0).performClick();
        idle();
        // Stopping and restarting the screen makes it unbind from and bind to the cache service
        // again while a track is playing.
        c.pause().stop();
        c.start();
        idle();
        // Polls up to 40 times at 50 ms, about two seconds, for the cache entry of the playing
        // file to reach PLAYING, since the cache service updates it off the main looper.
        for (int i = 0; i < 40 && cache.getCacheItem("audio557978_1.wav").status != CacheItem.CacheStatus.PLAYING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem("audio557978_1.wav").status);
    }
}
