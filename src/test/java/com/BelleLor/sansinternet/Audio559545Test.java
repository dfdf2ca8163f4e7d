/*
 * Exercises the Audio559545 screen under Robolectric against one AudioService and one
 * AudioCacheService built per test and bound to the application. Robolectric only records started
 * services, so idle() drains the main looper and runs each started intent on the matching service
 * by short class name. Live-stream tests serve a status page from a local HTTP server and poll
 * with real sleeps until the info dialog appears. Several tests close one screen and open another
 * to check that saved modes, remembered stream status and permission steps carry over.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.os.Message;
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
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the Audio559545 player screen, run from its start against the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio559545Test {
    /**
     * Playlist id the screen claims; serveLiveStream builds under it so the screen adopts the
     * service's one-stream list.
     */
    private static final String ID = "Audio559545/playlist_999985_503402_559545";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Counts status-page requests from the server's thread; the atomic type lets the test thread
     * read it safely.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: every track is 5 s long and prepares in 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // Each test gets new instances; idle() and the bindings below both point at these, so
        // assertions read the state the screen set.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bind to the AudioService component receives this instance's binder, whatever the
        // intent's action or extras.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private ActivityController<Audio559545> open() {
        // setup() runs the lifecycle to visible; idle() then settles binds and started services
        // before the test reads the screen.
        ActivityController<Audio559545> c = Robolectric.buildActivity(Audio559545.class).setup();
        idle();
        return c;
    }

    /** Runs the main looper and hands started intents to the real services, as the system would. */
    private void idle() {
        // Five bounded rounds, since a service run here can post main-looper work that starts
        // further services.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                // The short class name is relative to the package with a leading dot, so these
                // checks match only the app's own services; other starts are consumed and dropped.
                String name = i.getComponent().getShortClassName();
                if (name.equals(".AudioService")) {
                    audio.onStartCommand(i, 0, 1);
                } else if (name.equals(".SetRingtoneService")) {
                    // A new service per intent, with onHandleIntent run on the test thread so its
                    // work is done when idle() returns.
                    Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
                } else if (name.equals(".Audio559545_PlaylistManager")) {
                    Robolectric.buildService(Audio559545_PlaylistManager.class, i).create().get().onHandleIntent(i);
                }
            }
        }
    }

    /** Grants or refuses the write-settings app-op, as the system settings screen does. */
    private void canWrite(boolean on) {
        // MODE_ERRORED makes the screen see no write-settings permission, so it shows its
        // permission dialog first.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searches the activity's whole decor view, including the player controls outside the list.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static View row(Activity a, int position) {
        // Null holder, and so a NullPointerException, for a row not laid out yet.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static SharedPreferences modes() {
        // Mode 0 is Context.MODE_PRIVATE; the file and keys are the ones the screen reads on open.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.BelleLor.sansinternet.AudioActivity", 0);
    }

    private static int drawableRes(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Menu optionsMenu(Activity a) {
        // Idles first so menu work posted by the toolbar has run before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-press menu of a row: picks the entry of the given group. */
    private void contextItem(Audio559545 a, int position, int group) {
        // Builds the long-press menu and selects the first item whose group matches, then idles so
        // any started service runs.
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
        throw new AssertionError("no context item of group " + group);
    }

    /** Gives the service a playlist under this screen's id: one live stream on a local server. */
    private void serveLiveStream(String sevenHtml) throws Exception {
        // Port 0 lets the system pick a free port; the stream URL below is built from it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is handled; the tests rely on the screen asking for this page at the
        // stream's host.
        server.createContext("/7.html", x -> {
            statusRequests.incrementAndGet();
            byte[] b = sevenHtml.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // The stream path itself is never served; it only gives the playlist item a URL on this
        // server.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        audio.setPlaylist(new Playlist.PlaylistExpander(ID, "Live").expand(new String[] {url},
                new String[] {"Radio"}, new String[] {"Live radio"}, new String[] {"LIVE_STREAM"}).build());
    }

    /** Waits for a background fetch and its result on the main thread. */
    private static View awaitInfoDialog() throws InterruptedException {
        // At most 100 polls of 50 ms, about five seconds, idling the main looper so the fetched
        // result can post its dialog; a progress dialog does not end the wait.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the root of the dialog holding title_text, so callers search the whole dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    @Test
    public void opensWithTitleRowsControlsAndSavedModes() {
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio559545 a = open().get();

        assertEquals("Audio 559545", a.getTitle().toString());
        assertEquals("Tone One", text(row(a, 0), R.id.row_title));
        assertEquals("Placeholder tone two of screen 559545", text(row(a, 1), R.id.row_description));
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // With no track chosen the seek bar starts disabled.
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(a, R.id.indicator_repeat));
        // The shuffle indicator carries the same color filter as the play button.
        assertEquals(((ImageView) a.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void rowTapPlaysAndControlsFollow() {
        Audio559545 a = open().get();
        row(a, 0).performClick();
        idle();
        // Two seconds of looper time move playback of the 5 s track past 1000 ms; the next idle()
        // delivers the resulting broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        idle();

        assertEquals("Tone One", audio.isPlaying() ? audio.getCurrentItem().title : null);
        assertEquals("Tone One", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertTrue(row(a, 0).isActivated());
        assertEquals("0:05", text(a, R.id.time_total));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // Seek-bar maximum equals the 5000 ms duration, so progress and position share one scale.
        assertEquals(5000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(a, R.id.time_current));

        // A user drag (fromUser true) to 4000 ms must reach the service as a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertTrue(audio.getPosition() >= 4000);

        a.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        a.findViewById(R.id.play).performClick();
        idle();
        // Resuming after pause keeps the sought position rather than restarting the track.
        assertTrue(audio.isPlaying() && audio.getPosition() >= 4000);

        // Next moves to the second row and prev returns to the first.
        a.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Tone Two", audio.getCurrentItem().title);
        a.findViewById(R.id.prev).performClick();
        idle();
        assertEquals("Tone One", audio.getCurrentItem().title);
    }

    @Test
    public void pauseAndResumeKeepOneSeekBarUpdater() {
        Audio559545 a = open().get();
        row(a, 0).performClick();
        idle();
        // Three pause and play cycles; each play could post another updater, so exactly one
        // pending callback shows the earlier post is removed.
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.pause).performClick();
            idle();
            a.findViewById(R.id.play).performClick();
            idle();
        }
        // Reads the screen's private runnable by name and counts pending messages whose callback
        // is that same object.
        Object updater = ReflectionHelpers.getField(a, "progressRunnable");
        int pending = 0;
        // Walks the main queue's private linked list of pending messages from its head.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            pending += m.getCallback() == updater ? 1 : 0;
        }
        assertEquals(1, pending);
    }

    @Test
    public void shuffleAndRepeatChangeAndSurviveRestart() {
        ActivityController<Audio559545> c = open();
        Audio559545 a = c.get();

        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(a, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        optionsMenu(a).performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        // Choosing all-tracks repeat also swaps the indicator drawable.
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableRes(a, R.id.indicator_repeat));
        optionsMenu(a).performIdentifierAction(R.id.shuffle_mode_off, 0);
        // Shuffle off is stored as SEQUENTIAL.
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        c.pause().stop().destroy();

        // A new screen reads the stored modes: from ALL_TRACKS the repeat click turns repeat off,
        // and from SEQUENTIAL the shuffle click turns it on.
        Audio559545 again = open().get();
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAssetTagsAndLiveStreamStatus() throws Exception {
        // The asset's start offset identifies it; the transform maps the descriptor the screen
        // opens to "asset@" plus that offset, the key the title tag is registered under.
        long offset = app.getAssets().openFd("audio559545_2.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        ActivityController<Audio559545> c = open();
        contextItem(c.get(), 1, 6);
        View info = awaitInfoDialog();
        // A progress dialog is shown first while the tag is read.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // No managed dialog was registered under id 3.
        assertNull(shadowOf(c.get()).getDialogById(3));
        String title = text(info, R.id.title_text);
        // The dialog title starts with the row's title and ends with the file's title tag.
        assertTrue(title, title.startsWith("Tone Two") && title.endsWith("Tagged Tone"));
        assertEquals("Placeholder tone two of screen 559545", text(info, R.id.description_text));
        c.pause().stop().destroy();

        // The assertions expect 3 and 7 in the listener line, 128 as the bitrate and the last
        // field as the song.
        serveLiveStream("<html><body>3,1,10,100,7,128,Night Song</body></html>");
        Audio559545 a = open().get();
        contextItem(a, 0, 6);
        info = awaitInfoDialog();
        title = text(info, R.id.title_text);
        assertTrue(title, title.startsWith("Radio") && title.endsWith("Night Song"));
        assertEquals("Live radio", text(info, R.id.description_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 of 7") && status.contains("128 kbps"));
    }

    @Test
    public void streamWithoutStatusEndsInTitleDialogAndIsNotAskedAgain() throws Exception {
        serveLiveStream("not a status page");
        Audio559545 a = open().get();
        contextItem(a, 0, 6);
        View info = awaitInfoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failed fetch leaves no managed dialog under id 3.
        assertNull(shadowOf(a).getDialogById(3));
        ShadowDialog.getLatestDialog().dismiss();

        // The remembered bad stream shows its dialog at once, with no new request.
        contextItem(a, 0, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getDialogById(3));
        // The request count staying at 1 shows the second request used the remembered result.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void shareSendsListeningToText() {
        Audio559545 a = open().get();

        // Group 4 shares the second row's title; the options-menu share uses the app name.
        contextItem(a, 1, 4);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Tone Two", send.getStringExtra(Intent.EXTRA_TEXT));

        optionsMenu(a).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Sans Internet", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneThroughPermissionStepsAndRefusesLiveStream() throws Exception {
        // The host's MediaStore stand-in applies target-29 rules (no DATA rows); this app targets 28, so
        // MediaStore calls are only recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(false);
        ActivityController<Audio559545> c = open();
        Audio559545 a = c.get();

        // Group 1 is the ringtone entry; with write-settings refused its dialog leads to the
        // system write-settings screen.
        contextItem(a, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Granted before the result is delivered, so the screen passes its check and asks for
        // storage permission with request code 1.
        canWrite(true);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the grant makes the screen start SetRingtoneService, which idle() runs.
        a.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // The default ringtone is set and the track was copied as "Tone One.wav" into the public
        // ringtones directory.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Tone One.wav").length() > 0);
        c.pause().stop().destroy();

        serveLiveStream("");
        // A new screen adopts the one-stream playlist; group 3, the alarm entry, is refused with a
        // toast and no alarm is set.
        a = open().get();
        contextItem(a, 0, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shippedPlaylistIsBuiltAtOnceAndTheManagerBranchStillWorks() {
        // create() alone already fills the adapter with both shipped tracks, starts no service and
        // offers no refresh entry.
        Audio559545 a = Robolectric.buildActivity(Audio559545.class).create().get();
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNull(shadowOf(app).getNextStartedService());
        Menu menu = new android.support.v7.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));

        // A manager's NOT_LOADED answer makes the screen expand through its manager and adopt the result.
        a = open().get();
        // The screen's receiver is expected to match this action with the default category; it
        // then starts the manager, which idle() runs.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(
                Audio559545_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertEquals(PlaylistStatus.SAVED, Audio559545_PlaylistManager.readStatus(a));
        // Identity check: the service holds the very playlist object the manager loaded.
        assertTrue(audio.getPlaylist() == Audio559545_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void optionsMenuStopGotoCurrentAndCheckedModes() {
        modes().edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio559545 a = open().get();

        Menu menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Before any playback there is no current track to scroll to.
        optionsMenu(a).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(a, 1).performClick();
        idle();
        assertTrue(audio.isPlaying());
        // Stop sets the Stopped state, shows play and resets the time label to 0:00.
        optionsMenu(a).performIdentifierAction(R.id.stop, 0);
        idle();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void cacheServiceIsBoundAndSyncedWithThePlayer() throws Exception {
        ActivityController<Audio559545> c = open();
        row(c.get(), 0).performClick();
        idle();
        // Stopping and restarting the screen makes it bind the cache service again, which must
        // learn the track now playing.
        c.pause().stop().start();
        idle();
        // Polls up to 40 times at 50 ms, about two seconds, since the cache status may change only
        // after work outside the main looper.
        for (int i = 0; i < 40 && cache.getCacheItem("audio559545_1.wav").status != CacheItem.CacheStatus.PLAYING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem("audio559545_1.wav").status);
    }
}
