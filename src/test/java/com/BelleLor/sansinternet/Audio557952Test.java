/*
 * Exercises the Audio557952 screen in Robolectric against real AudioService and AudioCacheService
 * instances whose binders are registered for the screen's bind intents. deliver() hands started
 * intents to AudioService or runs SetRingtoneService in place, then advances the looper 100 ms,
 * while waitFor polls a condition and idles the looper until a background result shows. The tests
 * cover the playlist shown at creation, playback controls, a single seek updater, persisted
 * shuffle and repeat modes, track-info dialogs for assets and for a local status page, sharing,
 * the ringtone permission steps, playlist expansion through its manager, and cache syncing.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio557952Test {
    /**
     * Playlist id the screen recognises; a service playlist expanded under this id is adopted by
     * the screen.
     */
    private static final String ID = "Audio557952/playlist_999985_503402_557952";
    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source lasts 5000 ms and prepares in 10 ms, so the 100 ms idle in deliver() is
        // enough to reach playing, and time_total reads 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // AudioService is registered for its START action intent, so the screen gets this binder
        // only when it binds with an equal action, data and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.BelleLor.sansinternet.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background task's result has come. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, then fails through assertTrue if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Hands the intents the screen started to the real services, then lets the player run. */
    private void deliver() {
        Intent intent;
        // Consumes every queued intent; ones aimed at other classes are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (target.equals(SetRingtoneService.class.getName())) {
                // The ringtone job runs synchronously on the test thread, so its effects are
                // visible as soon as deliver() returns.
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
        }
        // 100 ms covers the 10 ms preparation delay, so a started track is playing afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private static ActivityController<Audio557952> start() {
        // The controller is returned so tests can drive pause, stop, start and destroy themselves.
        ActivityController<Audio557952> controller = Robolectric.buildActivity(Audio557952.class).setup();
        idle();
        return controller;
    }

    /** Puts a playlist with the screen's id (two streams, one missing asset) into the service; the screen adopts it. */
    private void serveLivePlaylist() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] page = "<html><body>5,1,9,100,7,128,Song A</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "live");
        // Row 0 points at the local server, row 1 at port 1 on localhost, which the tests treat as
        // unreachable, and row 2 at an asset that does not exist.
        service.setPlaylist(expander.expand(
                new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "http://127.0.0.1:1/x", "gone.wav" },
                new String[] { "Live One", "Live Two", "Gone" }, new String[] { "On air", "Off air", "" },
                new String[] { "LIVE_STREAM", "LIVE_STREAM", "FILE" }).build());
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static View row(Audio557952 a, int position) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Audio557952 a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the row's context menu through its own listener and picks the labelled item. */
    private static void pickRowMenu(Audio557952 a, int position, int label) throws Exception {
        // Builds a framework context menu by reflection, lets the row's own listener fill it, then
        // calls onContextItemSelected directly. It stops at the first item with the label and
        // fails if none matches.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(a.getString(label))) {
                a.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + a.getString(label));
    }

    private static Menu optionsMenu(Audio557952 a) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // Re-runs onPrepareOptionsMenu on the toolbar menu so checked states reflect current modes
        // without invalidating.
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static int drawableId(Audio557952 a, int id) {
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean tinted(Audio557952 a, int id) {
        // An indicator counts as tinted when its filter equals the play button's filter.
        return ((ImageButton) a.findViewById(id)).getColorFilter()
                .equals(((ImageButton) a.findViewById(R.id.play)).getColorFilter());
    }

    private static boolean visible(Audio557952 a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithTitleRowsControlsAndSavedModes() {
        // Seeded before start so the screen creates with shuffle on and repeat-one.
        app.getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio557952 a = start().get();
        assertEquals("Audio 557952", a.getTitle().toString());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone One", text(row(a, 0), R.id.row_title));
        assertEquals("Placeholder tone two of screen 557952", text(row(a, 1), R.id.row_description));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        // With no track loaded the total time reads zero.
        assertEquals("0:00", text(a, R.id.time_total));
        assertTrue(visible(a, R.id.play));
        assertFalse(visible(a, R.id.pause));
        assertTrue(tinted(a, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(a, R.id.indicator_repeat));
    }

    @Test
    public void rowTapPlaysThroughServiceAndControlsFollow() {
        Audio557952 a = start().get();
        row(a, 1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone Two", service.getCurrentItem().title);
        assertEquals("Tone Two", text(a, R.id.track_title));
        assertEquals("0:05", text(a, R.id.time_total));
        assertTrue(visible(a, R.id.pause));
        assertFalse(visible(a, R.id.play));
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.row_indicator).getVisibility());
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());

        a.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertTrue(visible(a, R.id.play));
        a.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());

        // Seeks to 3000 ms as if by the user; after deliver's 100 ms of play the label still
        // starts with 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        deliver();
        assertTrue(service.getPosition() >= 3000);
        assertTrue(text(a, R.id.time_current).startsWith("0:03"));

        // With two tracks, next from "Tone Two" gives "Tone One", next again gives "Tone Two", and
        // prev returns to "Tone One".
        a.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone One", service.getCurrentItem().title);
        a.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone Two", text(a, R.id.track_title));
        a.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Tone One", service.getCurrentItem().title);

        // Stop clears the track, so hasTrack is false and play is shown again.
        a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.stop));
        deliver();
        assertFalse(service.hasTrack());
        assertTrue(visible(a, R.id.play));
    }

    @Test
    public void seekUpdatesDoNotPileUp() {
        Audio557952 a = start().get();
        row(a, 0).performClick();
        deliver();
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.pause).performClick();
            deliver();
            a.findViewById(R.id.play).performClick();
            deliver();
        }
        // The screen's private updater is read by reflection and counted by identity in the
        // pending queue; three pause and play cycles must leave exactly one copy.
        Object updater = ReflectionHelpers.getField(a, "seekUpdater");
        int pending = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            pending += m.getCallback() == updater ? 1 : 0;
        }
        assertEquals(1, pending);
    }

    @Test
    public void shuffleAndRepeatChangeModeIconToastAndSurviveRestart() {
        ActivityController<Audio557952> controller = start();
        Audio557952 a = controller.get();
        assertFalse(tinted(a, R.id.indicator_shuffle));
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(a, R.id.indicator_shuffle));
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(a, R.id.indicator_repeat));
        a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // Destroying the first screen means the next one can only learn the modes from
        // preferences.
        controller.pause().stop().destroy();

        a = start().get();
        // Shuffle stays on from the click above, and repeat-all shows the plain repeat icon,
        // tinted.
        assertTrue(tinted(a, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableId(a, R.id.indicator_repeat));
        assertTrue(tinted(a, R.id.indicator_repeat));
        a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.shuffle_mode_off));
        assertFalse(tinted(a, R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoShowsBusyDialogThenAssetTagsOrStreamStatus() throws Exception {
        // All descriptors map to one key, so any asset read yields the title "Tagged Tone".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        Audio557952 a = start().get();
        pickRowMenu(a, 0, R.string.audio_context_menu_track_info);
        Dialog busy = ShadowDialog.getLatestDialog();
        // The busy dialog is already showing when the menu pick returns, before the background
        // read ends.
        assertTrue(busy instanceof ProgressDialog && busy.isShowing());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(a).getDialogById(3));
        // Row title and tag title are joined by a blank line.
        assertEquals("Tone One\n\nTagged Tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Placeholder tone one of screen 557952", text(info.getWindow().getDecorView(), R.id.description_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Second half: the new screen adopts the live playlist, so row 0 is the stream served
        // locally.
        serveLivePlaylist();
        a = start().get();
        pickRowMenu(a, 0, R.string.audio_context_menu_track_info);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The page's song title follows the row title. The status text holds the online state and
        // the bitrate 128 from the page.
        assertEquals("Live One\n\nSong A", text(view, R.id.title_text));
        String status = text(view, R.id.shoutcast_text);
        assertTrue(status, status.contains(a.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(a.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void unreachableMetadataEndsInDialogOrMessage() throws Exception {
        serveLivePlaylist();
        Audio557952 a = start().get();
        // Row 1 gets no page, so the dialog carries only the title and the stream section is
        // hidden.
        pickRowMenu(a, 1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(shadowOf(a).getDialogById(3));
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live Two", text(view, R.id.title_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());

        // Row 2's asset is missing, which gives a toast instead of a dialog.
        pickRowMenu(a, 2, R.string.audio_context_menu_track_info);
        idle();
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        Audio557952 a = start().get();
        pickRowMenu(a, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(a.getString(R.string.listening_to, "Tone Two"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // A menu share while row 0 plays uses the current track's title.
        row(a, 0).performClick();
        deliver();
        a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.share));
        sent = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.listening_to, "Tone One"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneIsSetAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The host's MediaStore stand-in follows scoped storage (no DATA); the app targets 28: record only.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Refused write-settings routes the pick through the confirmation dialog and the settings
        // page first.
        allowWriteSettings(false);
        Audio557952 a = start().get();
        pickRowMenu(a, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Allowed before the result is delivered. The result code 0 is RESULT_CANCELED, yet the
        // screen goes on to request storage permission, so the current app-op state decides.
        allowWriteSettings(true);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(a).receiveResult(settings, 0, null);
        // Storage permission is requested with request code 1, which the later callback repeats.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // No default ringtone exists until deliver() runs SetRingtoneService.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefusedAsAlarm() throws Exception {
        // Storage, settings and permission are all in place, so only the live-stream check can
        // refuse the alarm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serveLivePlaylist();
        Audio557952 a = start().get();
        pickRowMenu(a, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // No ringtone job may have been started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(SetRingtoneService.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void shippedPlaylistIsBuiltAtOnceWithoutRefresh() {
        // create() alone already fills both rows, so the shipped playlist is built from resources
        // without the manager.
        Audio557952 a = Robolectric.buildActivity(Audio557952.class).create().get();
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(intent.getComponent().getClassName().endsWith("PlaylistManager"));
        }
        a = start().get();
        assertNull(optionsMenu(a).findItem(R.id.refresh));

        // The manager's NOT_LOADED answer sends the screen to it to expand; the screen adopts the result.
        deliver();
        LocalBroadcastManager.getInstance(a).sendBroadcast(
                new Intent(Audio557952_PlaylistManager.PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        // The expansion request carries the four resource-array ids for files, titles,
        // descriptions and types.
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(Audio557952_PlaylistManager.EXPAND_ACTION, expand.getAction());
        assertEquals(R.array.Audio557952_track_files, expand.getIntExtra(Audio557952_PlaylistManager.FILES_RES_ID, 0));
        assertEquals(R.array.Audio557952_track_titles, expand.getIntExtra(Audio557952_PlaylistManager.TITLES_RES_ID, 0));
        assertEquals(R.array.Audio557952_track_descriptions,
                expand.getIntExtra(Audio557952_PlaylistManager.DESCRIPTIONS_RES_ID, 0));
        assertEquals(R.array.Audio557952_track_types, expand.getIntExtra(Audio557952_PlaylistManager.TRACK_TYPES_RES_ID, 0));
        // The intent service runs synchronously on the test thread, building the manager's current
        // playlist.
        Robolectric.buildIntentService(Audio557952_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        idle();
        Playlist expanded = Audio557952_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        // The screen's private playlist field and the service both hold the manager's own
        // instance.
        assertSame(expanded, ReflectionHelpers.getField(a, "playlist"));
        assertSame(expanded, service.getPlaylist());
    }

    @Test
    public void cacheServiceIsBoundAndItsSyncMarksThePlayingTrack() throws Exception {
        ActivityController<Audio557952> controller = start();
        row(controller.get(), 0).performClick();
        deliver();
        // After stopping and starting the same screen, the cache sync is expected to mark the
        // playing asset PLAYING; waitFor polls because the mark arrives in the background.
        controller.pause().stop().start();
        waitFor(() -> cache.getCacheItem("audio557952_1.wav").status == CacheItem.CacheStatus.PLAYING);
    }

    @Test
    public void optionsMenuStopsGoesToCurrentTrackAndChecksModes() {
        app.getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio557952 a = start().get();
        Menu menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Clicking the repeat indicator steps from ALL_TRACKS to off, which the prepared menu
        // shows as repeat_mode_off checked.
        a.findViewById(R.id.indicator_repeat).performClick();
        assertTrue(optionsMenu(a).findItem(R.id.repeat_mode_off).isChecked());

        row(a, 0).performClick();
        deliver();
        assertTrue(service.isPlaying());
        // The earlier menu object is reused; onOptionsItemSelected returns true because the screen
        // handles stop.
        MenuItem stop = menu.findItem(R.id.stop);
        assertTrue(a.onOptionsItemSelected(stop));
        deliver();
        assertFalse(service.hasTrack());
        a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
