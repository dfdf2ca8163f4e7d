/*
 * Holds one cache file's items in a concurrent map and keeps them in step with the files on disk.
 * Lookups read the map without locking, while the methods that change entries lock the instance
 * and create missing entries on demand. setStatus tells statusListener of a change after releasing
 * the lock. When setPath or merge replaces an entry's path, the old file is handed to a
 * FileDeleteTask if no entry still points at it, and deleteListener hears the outcome. writeTo and
 * readFrom convert the map to and from its JSON form.
 */
package com.BelleLor.sansinternet;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by track URL. Stored as UTF-8 JSON:
 * {"items":[{"key":…,"path":…,"cached":…,"status":…,"progress":…}]}.
 */
public class AudioCacheMap {

    /**
     * Receives the key, the old path and whether the delete succeeded, once a replaced file's
     * delete ends.
     */
    public interface DeleteListener {
        void onDeleteComplete(String key, String path, boolean successful);
    }

    /** Placeholder that AudioCacheService.onCreate replaces by a real map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Both listeners are copied to a local before use, so they may be set or cleared at any time;
     * null means nobody is told.
     */
    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    /**
     * ConcurrentHashMap lets the unlocked readers run while a locked writer changes entries. It
     * rejects null keys, hence the null checks in the readers.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    public boolean isTracked(String key) {
        return (key != null) && items.containsKey(key);
    }

    /** A copy of the item, or a blank item when the key is not tracked. */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // The compare and write happen under the lock, but the listener runs outside it. Setting
        // the status an item already has notifies nobody. An untracked key gets a new entry.
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = (item.status != status);
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChange(key, status);
        }
    }

    public synchronized void setCached(String key, boolean inCache) {
        // Creates the entry when the key is untracked, so this call alone starts tracking a key.
        entry(key).cached = inCache;
    }

    /** The cached flag only; whether the file exists is the caller's check. */
    public boolean isInCache(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.cached;
    }

    /**
     * The path recorded for a tracked key. Anything else is taken as a path: an absolute one is
     * returned as is, a relative one is resolved under the cache directory. Null or "" gives "".
     */
    public String getPath(String keyOrPath) {
        if ((keyOrPath == null) || (keyOrPath.length() == 0)) {
            return "";
        }
        CacheItem item = items.get(keyOrPath);
        if (item != null) {
            return item.path;
        }
        // For example, an untracked "a.mp3" becomes audio_cache/a.mp3 under the base directory,
        // while "/x/a.mp3" comes back unchanged; a tracked key of either form returns its stored
        // path instead.
        if (new File(keyOrPath).isAbsolute()) {
            return keyOrPath;
        }
        return new File(getDirectory(), keyOrPath).getAbsolutePath();
    }

    public void setPath(String key, String path) {
        String old;
        synchronized (this) {
            CacheItem item = entry(key);
            // The old path is read under the lock and deleted only after the new one is stored.
            // Setting the same path again therefore deletes nothing, because this entry still
            // matches it.
            old = item.path;
            item.path = (path != null) ? path : "";
        }
        deleteReplaced(key, old);
    }

    /** Target file for a key: the SHA-1 of the key in hex, plus the URL's extension (up to 5 letters or digits). */
    public String createPath(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF_8))) {
                // Each of SHA-1's 20 bytes becomes two lowercase hex digits, so the name is 40
                // characters before any extension.
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The last path segment excludes the query. For ".../show.mp3?x=1" the segment is
        // show.mp3, so ".mp3" is appended; ".../file.backup" (six letters) or ".../stream" gets no
        // extension.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        if (dot >= 0) {
            String extension = segment.substring(dot + 1);
            if ((extension.length() > 0) && (extension.length() <= 5) && extension.matches("[A-Za-z0-9]+")) {
                name.append('.').append(extension);
            }
        }
        // The same key always gives the same path, so repeated downloads of one URL target one
        // file.
        return new File(getDirectory(), name.toString()).getAbsolutePath();
    }

    /** The cache directory (not created here): audio_cache under the external files dir, or the files dir. */
    public String getDirectory() {
        Context context = SansInternetApp.getAppContext();
        // getExternalFilesDir returns null when shared storage is unavailable, so the result can
        // differ between calls.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /** Stores a playback position; untracked keys are ignored. */
    public synchronized void setProgress(String key, int positionMs) {
        CacheItem item = (key != null) ? items.get(key) : null;
        if (item != null) {
            item.progress = positionMs;
        }
    }

    /** Copies the other map's entries over this map's. */
    public void merge(AudioCacheMap other) {
        // Keys only in this map are kept, and a key in both takes a copy of the other map's item.
        // No status listener is told of merged items.
        Map<String, String> replaced = new HashMap<>();
        synchronized (this) {
            for (CacheItem item : other.items.values()) {
                CacheItem old = items.put(item.key, item.copy());
                if ((old != null) && (old.path.length() > 0)) {
                    replaced.put(item.key, old.path);
                }
            }
        }
        // Deletions wait until every merged entry is in place, so a file that another merged entry
        // now uses is kept.
        for (Map.Entry<String, String> entry : replaced.entrySet()) {
            deleteReplaced(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Locked so no writer changes entries while they are serialized. The status is stored by enum
     * name, which readFrom turns back with valueOf.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes(UTF_8));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // A stored DOWNLOADING becomes QUEUED: the download did not survive.
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        // The whole stream is read into memory first, because JSONObject parses from the complete
        // text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        // The loaded map has no delete listener and no status listener until a caller sets them.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // The key is required, so a missing one aborts the whole load with IOException;
                // the other fields fall back to defaults.
                item.key = object.getString("key");
                item.path = object.optString("path", "");
                item.cached = object.optBoolean("cached", false);
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // also turned into IOException below.
                item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "NONE"));
                if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                    item.status = CacheItem.CacheStatus.QUEUED;
                }
                item.progress = object.optInt("progress", 0);
                // When the file has a duplicate key, the later item replaces the earlier one.
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Every caller holds the instance lock, so the get-then-put here cannot race another writer.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    // Deletes a file an entry no longer points to, unless another entry still uses it.
    private void deleteReplaced(final String key, final String oldPath) {
        if ((oldPath == null) || (oldPath.length() == 0) || !new File(oldPath).exists()) {
            return;
        }
        // If another entry still points at the file, for example two keys given the same path, the
        // file stays.
        for (CacheItem item : items.values()) {
            if (oldPath.equals(item.path)) {
                return;
            }
        }
        // The listener field is read only when the delete completes, so a listener set in the
        // meantime is the one told.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleteComplete(boolean successful) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteComplete(key, oldPath, successful);
                }
            }
        }).execute(oldPath);
    }
}
