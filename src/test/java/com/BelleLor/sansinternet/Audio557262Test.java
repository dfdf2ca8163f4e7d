/*
 * Drives the Audio557262 screen under Robolectric against real AudioService and AudioCacheService
 * instances, which setUp builds and registers as the services the app binds to. Intents the screen
 * starts are pulled from the shadow application and handed to AudioService by hand, and the main
 * looper is then advanced, so every user action is followed by run() or idle() before state is
 * checked. The tests cover the toolbar, rows and transport controls, shuffle and repeat modes kept
 * in shared preferences, sharing, playlist expansion, the track-info dialog fed by asset tags or a
 * local HTTP status page, the ringtone permission steps, and cache syncing.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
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
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio557262Test {
    /**
     * Prefix of the playlist manager's action and broadcast names; tests append
     * "broadcast.PLAYLIST_NOT_LOADED" or "action.EXPAND" to build the full strings.
     */
    private static final String PM = "com.BelleLor.sansinternet.Audio557262.PlaylistManager.";
    private Application app;
    private AudioService service;
    private AudioCacheService cacheService;
    private HttpServer server;
    /**
     * HTTP status the /7.html handler answers with. It is volatile because the handler runs on the
     * server's own thread while a test sets it on the test thread. A 500 leaves the live item
     * without stream details.
     */
    private volatile int statusCode = 200;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 3000 ms duration and takes 100 ms to prepare. Tests
        // therefore advance the looper 500 ms before expecting playback, and expect a seek bar max
        // of 3000 with a total time of 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService by component receives this same instance's binder, so
        // assertions on service see exactly what the screen asked for.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        Intent cache = new Intent(app, AudioCacheService.class);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache service is registered for this exact intent, so only a bind with an equal
        // intent gets cacheService's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                cacheService.onBind(null));
    }

    @After
    public void tearDown() {
        // server is set only by tests that called giveServiceLivePlaylist; stop(0) closes it
        // without waiting for open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /** A SHOUTcast-like server whose /7.html answers with statusCode, and this screen's playlist with its live item. */
    private void giveServiceLivePlaylist(String... moreFiles) throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back below to build the live
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The track-info tests expect listener counts 3 and 7 and the title Song A from this
            // body.
            byte[] body = "<html><body>3,1,9,50,7,128,Song A</body></html>".getBytes("UTF-8");
            // The length is sent up front, so the whole body must be written before close.
            exchange.sendResponseHeaders(statusCode, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The live URL always takes slot 0 and extra file names follow in order. The three title,
        // description and type arrays below line up by position, so they cover slot 0 plus two
        // extras.
        String[] files = new String[1 + moreFiles.length];
        files[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        System.arraycopy(moreFiles, 0, files, 1, moreFiles.length);
        // Expanded under the screen's own playlist id, so a screen started afterwards adopts the
        // service's playlist instead of its shipped one; later tests see "Radio" at row 0.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio557262/playlist_999985_503402_557262", null)
                .expand(files, new String[]{"Radio", "Bad", "Gone"}, new String[]{"Live radio", "", ""},
                        new String[]{"LIVE_STREAM", "FILE", "FILE"}).build());
    }

    /** Waits for the metadata task's worker thread, then for the track-info dialog it leads to. */
    private Dialog waitForInfoDialog() throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds. Each round runs due main-looper tasks
        // so the background result can post and show the support-library alert dialog. The latest
        // dialog is returned even when time runs out, which leaves the check to the caller.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            idle(0);
        }
        return ShadowDialog.getLatestDialog();
    }

    private Audio557262 start() {
        // setup() runs create, start, resume and visible; the extra 50 ms lets posted work such as
        // binding and list filling finish before the test inspects the screen.
        Audio557262 a = Robolectric.buildActivity(Audio557262.class).setup().get();
        idle(50);
        return a;
    }

    private void idle(long ms) {
        // Runs main-looper tasks due within ms of the shadow clock; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Delivers what the screen started to the real services, then lets the main looper run. */
    private void run() {
        Intent i;
        // Drains every queued started-service intent but delivers only those aimed at
        // AudioService; all others are dropped, so a test that needs them must read them before
        // calling this.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 0);
            }
        }
        idle(0);
    }

    private SharedPreferences prefs() {
        // Same preference file the screen keeps its modes in; tests seed or read REPEAT_MODE and
        // PLAYLIST_MODE here.
        return app.getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", Context.MODE_PRIVATE);
    }

    private static View row(Audio557262 a, int position) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, and this would
        // then throw, so callers ask only for rows visible after start().
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Object filter(Audio557262 a, int id) {
        // Filters are compared with the play button's filter to tell whether an indicator is
        // tinted as active.
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    private static int icon(Audio557262 a, int id) {
        // Resource id the drawable was inflated from, so icon swaps can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Menu menu(Audio557262 a) {
        // Invalidating makes the screen prepare the menu again, so checked states reflect the
        // latest modes; 50 ms lets that run.
        a.invalidateOptionsMenu();
        idle(50);
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the context-menu entry with the given label. */
    private void contextItem(Audio557262 a, int position, int label) {
        // The long press shows the context menu as a framework AlertDialog list. Each entry whose
        // text equals the label is clicked, and if none matches nothing is clicked.
        row(a, position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(a.getString(label))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle(0);
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app, which decides whether the screen first
        // sends the user to the system settings page.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void opensWithTitleRowsControlsAndSavedModes() {
        // Seeded before start so the screen reads these modes while it is created.
        prefs().edit().putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio557262 a = start();
        assertEquals(a.getString(R.string.Audio557262_activity_title),
                ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = a.getResources().getStringArray(R.array.Audio557262_track_titles);
        assertEquals(titles.length, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[2], text(row(a, 2), R.id.row_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(a.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
        // The shuffle indicator shares the play button's tint, which is how an active mode is
        // shown.
        assertEquals(filter(a, R.id.play), filter(a, R.id.indicator_shuffle));
    }

    @Test
    public void tappedRowPlaysThroughServiceAndControlsFollow() {
        Audio557262 a = start();
        View screen = a.getWindow().getDecorView();
        // Position 1 is "Tone Two"; the click only queues a start intent until run() hands it to
        // the service.
        row(a, 1).performClick();
        run();
        assertEquals("Tone Two", text(screen, R.id.track_title));
        // Lets the 100 ms preparation finish so the service reports playing.
        idle(500);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.row_indicator).getVisibility());
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        assertEquals("0:03", text(screen, R.id.time_total));
        // Simulates a user drag to 2000 ms. Because fromUser is true the screen seeks the service,
        // and the current-time label shows 2000 ms as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle(0);
        // Greater-or-equal because playback may already have moved past the seek point.
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        a.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        a.findViewById(R.id.play).performClick();
        run();
        assertTrue(service.isPlaying());
        // Next from "Tone Two" reaches "Tone Three" and prev goes back, one row in list order each
        // way.
        a.findViewById(R.id.next).performClick();
        run();
        assertEquals("Tone Three", text(screen, R.id.track_title));
        a.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Tone Two", text(screen, R.id.track_title));
    }

    @Test
    public void pauseAndResumeKeepOneSeekBarUpdater() {
        Audio557262 a = start();
        row(a, 0).performClick();
        run();
        idle(500);
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.pause).performClick();
            run();
            a.findViewById(R.id.play).performClick();
            run();
        }
        // The screen's private updater runnable is read by reflection. Each pause and play cycle
        // could post it again, so the queue is scanned by identity and must hold exactly one copy.
        Object updater = ReflectionHelpers.getField(a, "progressRunnable");
        int pending = 0;
        // Walks MessageQueue's private linked list of pending messages, following next until null.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            pending += m.getCallback() == updater ? 1 : 0;
        }
        assertEquals(1, pending);
    }

    @Test
    public void shuffleAndRepeatChangeModeIconToastPreferenceAndSurviveRestart() {
        Audio557262 a = start();
        a.findViewById(R.id.indicator_shuffle).performClick();
        // The preference is written during the click itself, without any looper idling.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(filter(a, R.id.play), filter(a, R.id.indicator_shuffle));
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
        // Menu items set a named mode directly, while the indicator steps from the current mode.
        menu(a).performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(a, R.id.indicator_repeat));
        menu(a).performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        // A second screen reads back the modes saved above: repeat-all shows the plain repeat
        // icon, tinted, and shuffle is untinted.
        Audio557262 b = start();
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(b, R.id.indicator_repeat));
        assertEquals(filter(b, R.id.play), filter(b, R.id.indicator_repeat));
        assertTrue(!filter(b, R.id.play).equals(filter(b, R.id.indicator_shuffle)));
    }

    @Test
    public void shareFromRowAndFromMenuSendsListeningToText() {
        Audio557262 a = start();
        // Sharing from row 0 uses that row's title although nothing plays. The later menu share,
        // after row 2 starts, uses the current track.
        contextItem(a, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(a.getString(R.string.listening_to, "Tone One"), sent.getStringExtra(Intent.EXTRA_TEXT));
        row(a, 2).performClick();
        run();
        menu(a).performIdentifierAction(R.id.share, 0);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals(a.getString(R.string.listening_to, "Tone Three"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shippedPlaylistIsBuiltAtOnceWithoutRefreshButExpansionStillGoesToItsManager() {
        Audio557262 a = start();
        // This screen's shipped playlist has no refresh item.
        assertNull(menu(a).findItem(R.id.refresh));
        Intent i;
        // Launch starts nothing aimed at the playlist manager, since the list is built from
        // resources at once.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            assertTrue(!i.getComponent().getClassName().equals(Audio557262_PlaylistManager.class.getName()));
        }
        // Simulates the manager reporting it has no playlist. The screen answers by starting the
        // manager with an EXPAND action that carries its resource ids.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_NOT_LOADED"));
        idle(0);
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(PM + "action.EXPAND", expand.getAction());
        assertEquals(R.array.Audio557262_track_files,
                expand.getIntExtra("com.BelleLor.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0));
        // The intent service runs synchronously here. Afterwards the list holds 3 rows, and the
        // service holds the manager's own playlist instance, checked with assertSame.
        Robolectric.buildIntentService(Audio557262_PlaylistManager.class, expand).create().get()
                .onHandleIntent(expand);
        idle(0);
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertSame(Audio557262_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    @Test
    public void optionsMenuStopsGoesToCurrentTrackAndChecksModes() {
        // Seeded so the prepared menu checks shuffle-on and repeat-single.
        prefs().edit().putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio557262 a = start();
        Menu menu = menu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        row(a, 0).performClick();
        run();
        idle(500);
        // Stop leaves the player Stopped, shows play again and resets the current time to 0:00.
        // With no current track, the go-to item only shows a toast.
        menu.performIdentifierAction(R.id.stop, 0);
        run();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAssetTagsAndLiveStreamStatus() throws Exception {
        // The transform turns any file descriptor into "asset@" plus its offset, so only the asset
        // at this offset carries the title and bitrate tags.
        long offset = app.getAssets().openFd("audio557262_1.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        Audio557262 a = start();
        contextItem(a, 0, R.string.audio_context_menu_track_info);
        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue(ShadowDialog.getShownDialogs().get(shown - 2) instanceof ProgressDialog); // busy, then info
        Dialog info = waitForInfoDialog();
        // The title joins the row title and the tag title with a blank line, built from the
        // platform line separator.
        assertEquals("Tone One" + System.lineSeparator() + System.lineSeparator() + "Sine", text(info, R.id.title_text));
        assertEquals("Placeholder tone one of screen 557262", text(info, R.id.description_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(a.getString(R.string.metadata_bitrate, 64)));
        info.dismiss();

        // Second half: the service now holds the live playlist, and the newly started screen
        // adopts it.
        giveServiceLivePlaylist();
        a = start();
        assertEquals("Radio", text(row(a, 0), R.id.row_title));
        contextItem(a, 0, R.string.audio_context_menu_track_info);
        info = waitForInfoDialog();
        assertTrue(text(info, R.id.title_text).endsWith("Song A"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(a.getString(R.string.metadata_current_listeners, 3, 7)));
    }

    @Test
    public void trackInfoWithoutMetadataEndsInTitleDialogOrMessageNeverInBusyDialog() throws Exception {
        // A 500 from the status page leaves the live row without stream details.
        statusCode = 500;
        giveServiceLivePlaylist("audio557262_2.wav", "gone.wav");
        // Every asset descriptor maps to one source whose read throws, so the tag read for the
        // file row fails too.
        DataSource.setFileDescriptorTransform((fd, off) -> "asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new RuntimeException("bad"));
        // Row 0 (live, status 500) and row 1 (asset whose read throws) both still end in an info
        // dialog showing only the row title, with the stream section gone.
        for (int position = 0; position < 2; position++) {
            Audio557262 a = start(); // a new screen: Robolectric prepares a managed dialog only on creation
            contextItem(a, position, R.string.audio_context_menu_track_info);
            Dialog info = waitForInfoDialog();
            assertEquals(position == 0 ? "Radio" : "Bad", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
        }
        // Row 2 names an asset that does not exist, so the result is a toast and no managed dialog
        // with id 3.
        Audio557262 a = start();
        contextItem(a, 2, R.string.audio_context_menu_track_info);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void ringtoneGoesThroughPermissionStepsToSetRingtoneServiceAndLiveStreamIsRefused() throws Exception {
        // External storage must be mounted for the copy into the public ringtones directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings refused, picking ringtone first shows a dialog whose positive button
        // opens the manage-write-settings page for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio557262 a = start();
        contextItem(a, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result arrives, so the screen's result handler passes the check and
        // goes on to ask for storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        // Skips other started services, such as AudioService starts, until the ringtone job
        // appears.
        while (!set.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            set = shadowOf(app).getNextStartedService();
        }
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        // The host's stand-in MediaStore models scoped storage (target 29+): its calls are only recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        // The service copies the asset under its title into Ringtones. The system ringtone setting
        // then points into external audio media.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Tone One.wav").exists());
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE)
                .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));

        giveServiceLivePlaylist();
        a = start();
        // A live stream cannot become an alarm sound; the toast names which sound kind was
        // refused.
        contextItem(a, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheServiceIsBoundAndItsSyncMarksThePlayingTrack() throws Exception {
        Audio557262 a = start();
        row(a, 0).performClick();
        run();
        idle(500);
        // Starting a second screen is followed by the cache sync marking the playing file. The
        // loop polls up to 200 times at 10 ms without idling the looper, because the mark is set
        // off the test thread.
        start();
        for (int i = 0; i < 200 && cacheService.getCacheItem("audio557262_1.wav").status != CacheItem.CacheStatus.PLAYING; i++) {
            Thread.sleep(10);
        }
        assertEquals(CacheItem.CacheStatus.PLAYING, cacheService.getCacheItem("audio557262_1.wav").status);
    }
}
