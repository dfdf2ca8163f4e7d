/*
 * Each request runs on the IntentService worker thread: onHandleIntent reads the item, the asset
 * folder and the sound type from the intent and hands them to setSound. setSound opens the track
 * as a stream, derives a file name and an extension, and copies the bytes. It then replaces any
 * MediaStore row for that path and points the system default of the type at the new row. Any
 * exception along the way, including a missing item, becomes an ERROR broadcast carrying the
 * exception's text, so callers learn the outcome only from the two local broadcasts.
 */
package com.BelleLor.sansinternet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset, file or URL) to the public ringtone, notification or alarm folder,
 * registers it in the MediaStore and makes it the default sound of that type. Reports
 * RINGTONE_SET or ERROR through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix of every extra key and broadcast action; senders and receivers must use these
     * constants, because the strings are matched exactly.
     */
    private static final String PREFIX = "com.BelleLor.sansinternet.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_ constant; a missing value falls back to TYPE_RINGTONE, and the
     * success broadcast echoes the value back.
     */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A missing AUDIO_ITEM gives null here; the resulting NullPointerException in setSound
            // is caught below and reported as ERROR.
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
            result = new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type);
        } catch (Exception e) {
            // Catching Exception rather than only IOException also reports runtime failures, such
            // as a SecurityException from the content resolver or the settings write, instead of
            // letting them end the worker.
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
        }
        // The result goes only to receivers registered through LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String url = item.url;
        InputStream in;
        // Example: folder "tones" and url "a.wav" open the asset "tones/a.wav"; a null or empty
        // folder opens "a.wav" itself.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? url : folder + "/" + url);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            in = new URL(url).openStream();
        } else {
            in = new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
        }

        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null) {
            segment = "";
        }
        int dot = segment.lastIndexOf('.');
        // With no dot the extension defaults to mp3, matching the audio/mpeg fallback MIME type
        // below.
        String ext = dot >= 0 ? segment.substring(dot + 1).toLowerCase() : "mp3";
        // Only letters, digits, spaces, dots, underscores and hyphens are kept, so "Tone: Two!"
        // becomes "Tone Two"; if nothing is left, the segment without its extension is used.
        String name = item.title.replaceAll("[^A-Za-z0-9 ._-]", "").trim();
        if (name.isEmpty()) {
            name = dot >= 0 ? segment.substring(0, dot) : segment;
        }

        // Notification and alarm types get their own public folders; every other type value goes
        // to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        dir.mkdirs();
        // An existing file of the same name is overwritten, so two tracks with the same cleaned
        // title and extension share one file per type.
        File file = new File(dir, name + "." + ext);
        try {
            // The nested finally blocks close the output first and then the input, on success and
            // on failure alike.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // The MediaStore title keeps the original title, with its punctuation; only an empty title
        // falls back to the cleaned file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.isEmpty() ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // Only the flag matching the type is set and IS_MUSIC is cleared, so the file is listed as
        // a sound of that type and not among music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; // the public folders are on external storage
        // Removing any earlier row for the same absolute path first keeps repeated requests from
        // leaving several rows for one file.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        // A refused insert becomes an IOException, so the caller gets ERROR rather than a default
        // pointing at nothing.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        // This writes the system setting for the type; without permission to write settings it
        // throws, and the caller receives ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
