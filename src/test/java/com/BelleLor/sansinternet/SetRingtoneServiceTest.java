/*
 * Runs SetRingtoneService under Robolectric and judges the outcome by the broadcast it sends on
 * LocalBroadcastManager, the file it writes, the MediaStore insert the content resolver records
 * and the Settings.System default. setUp registers a receiver for the same actions and category
 * the screens use. run() starts the service with one AudioItem and a ringtone type, then pumps the
 * main looper until one broadcast arrives. One test copies a bundled asset as ringtone,
 * notification and alarm in turn; the other names an asset that does not exist and expects an
 * error with nothing inserted or set.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and action name is this prefix plus a short suffix.
     */
    private static final String S = "com.BelleLor.sansinternet.SetRingtoneService.";
    private Application app;
    /**
     * Filled on the main looper by the receiver; run() clears it before each start, so
     * received.get(0) belongs to that run.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's stand-in MediaStore models scoped storage (target 29+), which refuses DATA; this app
        // targets 28, so MediaStore calls are only recorded here.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Gives ".wav" a known MIME type, so the inserted MIME_TYPE can be checked as
        // "audio/x-wav".
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // the filter the screens register
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the service with the screens' extras and waits for its broadcast. */
    private Intent run(String url, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The url names a bundled asset here, and the title "Low Tone" becomes the file name later
        // expected as "Low Tone.wav".
        intent.putExtra(S + "AUDIO_ITEM", new AudioItem(url, "Low Tone", "", AudioItem.TrackType.FILE));
        intent.putExtra(S + "AUDIO_FOLDER", "");
        intent.putExtra(S + "RINGTONE_TYPE", type);
        received.clear();
        // Start flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Each pass sleeps 10 ms and idles the main looper so a posted broadcast gets delivered;
        // it gives up after about 5 s, and the assertion then demands exactly one broadcast.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        byte[] asset = read(app.getAssets().open("audio557262_1.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The i-th entries of types, dirs, settings and flags belong together, so each pass checks
        // one type end to end.
        for (int i = 0; i < 3; i++) {
            Intent done = run("audio557262_1.wav", types[i]);
            // On failure the service's ERROR_MESSAGE extra becomes the assertion message.
            assertEquals(done.getStringExtra(S + "ERROR_MESSAGE"), S + "RINGTONE_SET", done.getAction());

            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "Low Tone.wav");
            // The copy must match the asset byte for byte and sit in the public directory for this
            // type, e.g. Ringtones for TYPE_RINGTONE.
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));

            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            // Takes the last insert, since the resolver also keeps those from earlier passes.
            ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            ContentValues v = insert.getContentValues();
            assertEquals(file.getAbsolutePath(), v.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("audio/x-wav", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int j = 0; j < 3; j++) {
                // Only this pass's flag is true; the other two must be stored as false, because
                // getAsBoolean gives null for an absent key and null would not equal false.
                assertEquals(flags[j], i == j, v.getAsBoolean(flags[j]));
            }
            // the default is the row the service inserted
            String def = Settings.System.getString(app.getContentResolver(), settings[i]);
            // The value must be EXTERNAL_CONTENT_URI followed by "/" and a numeric row id, e.g.
            // ".../1".
            assertTrue(def, def.matches(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/\\d+"));
        }
    }

    @Test
    public void unreadableSourceGivesError() throws Exception {
        // No asset has this name, so the copy cannot read its source.
        Intent done = run("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(S + "ERROR", done.getAction());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        // The RINGTONE setting must be left unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    /**
     * Copies the whole stream in 4 KB chunks, stopping when read returns 0 or -1, then closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
