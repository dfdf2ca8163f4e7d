/*
 * Holds the ordered tracks of one playlist with a current index, repeat, shuffle and update modes,
 * and descriptive metadata fields. previous, advance and shuffle move the index under the repeat
 * rules, and every access to the item list synchronizes on that list. PlaylistLoader saves a
 * playlist as a JSON file and reads it back into a new Playlist; PlaylistExpander collects tracks
 * from string arrays, downloads each podcast RSS feed to replace it with its episodes, and then
 * builds the Playlist. Both helpers report progress through a LoadState that can be set to
 * CANCELLED from outside while they run.
 */
package com.BelleLor.sansinternet;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of tracks with a current index, play modes and the metadata the managers copy. */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum UpdatePolicy { AUTOMATIC, MANUAL }
    /** MANUAL = the user asked for the next track; COMPLETED = the previous one played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    /** Asset folder of the tracks; null or "" = assets root. */
    public String folder;
    public String title, description, category, author, artwork, language, version,
            artist, genre, album, year, sourceFile, extension, sourceType;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdatePolicy updatePolicy = UpdatePolicy.MANUAL;
    /**
     * Kept on the playlist so PlaylistAdapter can show play or pause on the current row.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Also the lock object: each read or change of the list synchronizes on it, and hasSameItems
     * compares it by reference.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * An index into items or -1; setCurrentIndex maps any invalid value to -1, while previous,
     * advance and shuffle assign it directly.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        synchronized (items) {
            // isValidIndex takes the same lock again through size(); Java monitors are reentrant,
            // so the nested lock does not block.
            return isValidIndex(index) ? items.get(index) : null;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** -1 = no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example with 3 items: 5 or -2 both become -1, which clears the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == getCurrentIndex();
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                // Returns the first index for which isSameItem reports true, so two entries that
                // match give the lower index.
                if (items.get(i).isSameItem(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                // Exact string comparison; the first matching URL wins.
                if (items.get(i).url.equals(url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** One back; before the first track wraps to the last only when repeating all tracks. */
    public boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        // From -1 (no current track) this gives -2, which lands on the first track, or on the last
        // when repeating all. With 4 tracks at index 0: OFF or ONE_TRACK stay at 0, ALL_TRACKS
        // goes to 3.
        int i = currentIndex - 1;
        if (i < 0) {
            i = (repeatMode == RepeatMode.ALL_TRACKS) ? n - 1 : 0;
        }
        currentIndex = i;
        return true;
    }

    /** One on; false at the end of the list when a completed track does not wrap. */
    public boolean advance(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return false;
        }
        // A finished track under ONE_TRACK plays again, so the index stays put and true tells the
        // caller to replay it.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int i = currentIndex + 1;
        if (i >= n) {
            // Example with 3 tracks at index 2: COMPLETED under OFF returns false and keeps index
            // 2; MANUAL, or ALL_TRACKS, wraps to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            i = 0;
        }
        currentIndex = i;
        return true;
    }

    /** Random order; the current item stays current. */
    public void shuffle() {
        synchronized (items) {
            // The current item is taken before shuffling because the old index would point at a
            // different item afterwards; it is found again with List.indexOf, which uses equals.
            AudioItem current = getCurrentItem();
            Collections.shuffle(items);
            if (current != null) {
                currentIndex = items.indexOf(current);
            }
        }
    }

    /** The same playlist (same id), not necessarily the same items. */
    public boolean isSameAs(Playlist other) {
        // Identity is tested first, so a playlist with a null id still counts as the same as
        // itself.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** Both hold one and the same item list. */
    public boolean hasSameItems(Playlist other) {
        return other != null && (other == this || other.items == items);
    }

    /** True when some track of the arrays is an expandable type with an http(s) URL. */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Pairs are read up to the shorter array; extra entries in the longer one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && isHttp(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHttp(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    private void add(AudioItem item) {
        synchronized (items) {
            items.add(item);
        }
    }

    private static String at(String[] a, int i) {
        // Out-of-range or null entries read as "", so titles, descriptions or types arrays may be
        // shorter than the files array.
        return (a != null && i < a.length && a[i] != null) ? a[i] : "";
    }

    /** Reads and writes one playlist file (JSON) in the app's files dir. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while load runs; load checks it
         * after each read of up to 4096 chars.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Save time (ms since epoch) of the loaded file. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Absent file: FileNotFoundException. Unparsable text: state FAILED. Cancel stops the read. */
        public void load(Context c, String filename) throws IOException {
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            // An absent file makes openFileInput throw FileNotFoundException here, leaving state
            // at RUNNING.
            try (Reader in = new InputStreamReader(c.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buf = new char[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (state == LoadState.CANCELLED) {
                        // Returns without touching json, so a fresh loader still has nothing for
                        // buildPlaylist.
                        return;
                    }
                    text.append(buf, 0, n);
                }
            }
            try {
                JSONObject o = new JSONObject(text.toString());
                // Requires an items array, so buildPlaylist can loop over optJSONArray("items")
                // without a null check; a missing or non-array items counts as unparsable.
                o.getJSONArray("items");
                json = o;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                return;
            }
            // A file saved without a timestamp falls back to the file's modification time.
            timestamp = json.optLong("timestamp", c.getFileStreamPath(filename).lastModified());
            // A cancel that arrives after the text was parsed keeps CANCELLED, although json stays
            // set.
            if (state != LoadState.CANCELLED) {
                state = LoadState.FINISHED;
            }
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist buildPlaylist(Context c) {
            if (json == null) {
                return null;
            }
            JSONObject o = json;
            Playlist p = new Playlist(str(o, "id"), str(o, "name"));
            p.folder = str(o, "folder");
            // An absent key keeps the default; a stored name that is not an enum constant makes
            // valueOf throw IllegalArgumentException.
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", p.shuffleMode.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", p.repeatMode.name()));
            p.updatePolicy = UpdatePolicy.valueOf(o.optString("updatePolicy", p.updatePolicy.name()));
            p.title = str(o, "title");
            p.description = str(o, "description");
            p.category = str(o, "category");
            p.author = str(o, "author");
            p.artwork = str(o, "artwork");
            p.language = str(o, "language");
            p.version = str(o, "version");
            p.artist = str(o, "artist");
            p.genre = str(o, "genre");
            p.album = str(o, "album");
            p.year = str(o, "year");
            p.sourceFile = str(o, "sourceFile");
            p.extension = str(o, "extension");
            p.sourceType = str(o, "sourceType");
            JSONArray a = o.optJSONArray("items");
            for (int i = 0; i < a.length(); i++) {
                JSONObject t = a.optJSONObject(i);
                // url, title, description and type go through str, so an absent key becomes null,
                // while artist, album and year below default to "".
                AudioItem item = new AudioItem(str(t, "url"), str(t, "title"), str(t, "description"),
                        AudioItem.TrackType.parse(str(t, "type")));
                item.artist = t.optString("artist", "");
                item.album = t.optString("album", "");
                item.year = t.optString("year", "");
                p.add(item);
            }
            return p;
        }

        /** Writes name.tmp, then renames it over the file. A save ignores cancellation. */
        public void save(Context c, String filename) throws IOException {
            // Needs a loader created with PlaylistLoader(Playlist), since everything below reads
            // from that playlist.
            state = LoadState.RUNNING;
            try {
                Playlist p = playlist;
                JSONObject o = new JSONObject();
                // The save time travels inside the file, so load reads it back rather than the
                // file's modification time.
                o.put("timestamp", System.currentTimeMillis());
                // putOpt skips null values, so an unset field is left out of the file and str
                // reads it back as null.
                o.putOpt("id", p.id);
                o.putOpt("name", p.name);
                o.putOpt("folder", p.folder);
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name());
                o.put("updatePolicy", p.updatePolicy.name());
                o.putOpt("title", p.title);
                o.putOpt("description", p.description);
                o.putOpt("category", p.category);
                o.putOpt("author", p.author);
                o.putOpt("artwork", p.artwork);
                o.putOpt("language", p.language);
                o.putOpt("version", p.version);
                o.putOpt("artist", p.artist);
                o.putOpt("genre", p.genre);
                o.putOpt("album", p.album);
                o.putOpt("year", p.year);
                o.putOpt("sourceFile", p.sourceFile);
                o.putOpt("extension", p.extension);
                o.putOpt("sourceType", p.sourceType);
                JSONArray a = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.getItem(i);
                    a.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", a);
                // Writing a temporary file and then renaming it means a failed or interrupted
                // write leaves the previous file in place.
                String tmp = filename + ".tmp";
                try (OutputStream out = c.openFileOutput(tmp, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!c.getFileStreamPath(tmp).renameTo(c.getFileStreamPath(filename))) {
                    throw new IOException("cannot rename " + tmp);
                }
                state = LoadState.FINISHED;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // JSONException is wrapped so callers deal only with IOException; state is FAILED
                // in both cases.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        private static String str(JSONObject o, String key) {
            // isNull is true both for a missing key and for an explicit JSON null, so both come
            // back as null rather than "".
            return o.isNull(key) ? null : o.optString(key);
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /** Builds a playlist from track arrays; expand() also replaces each podcast feed by its episodes. */
    public static class PlaylistExpander {
        public String id;
        /** The owning screen's class name; build() uses it as the playlist id when id is empty. */
        public String playlistId;
        public String name, folder, title, description, category, author, artwork, language, version,
                artist, genre, album, year, sourceFile, extension, sourceType;
        public UpdatePolicy updatePolicy = UpdatePolicy.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * The expander's own progress, set to CANCELLED by cancel from another thread; volatile so
         * the loops in expand and readFeed see it.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The feed download in progress, kept so cancel can disconnect it from another thread;
         * null between downloads.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context c) {
            // Only this constructor sets playlistId; with the other one, an empty id makes build
            // give a playlist whose id is null.
            playlistId = c.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Appends one track per entry of the four arrays; no network. */
        public PlaylistExpander addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count; missing titles, descriptions or types become ""
            // through at.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(types, i))));
            }
            return this;
        }

        /** Appends the tracks; a podcast entry is downloaded and replaced by its episodes. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a fresh expander switches to RUNNING; after an earlier finished call the state
            // stays FINISHED, and after cancel the loop does not run.
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            try {
                // Cancellation is checked before each entry, so no entry after a cancel is read.
                for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                    if (type.isExpandable()) {
                        readFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // An error ends the loop and leaves later entries unread; tracks already added
                // stay, but build returns null. A cancel that broke the download also arrives here
                // as an IOException and keeps CANCELLED.
                if (state != PlaylistLoader.LoadState.CANCELLED) {
                    state = PlaylistLoader.LoadState.FAILED;
                }
            }
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.FINISHED;
            }
            return this;
        }

        /** RSS: one FILE track per <item> that has an <enclosure url>. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connecting and each wait for data are limited to 15 s, so a stalled server ends in
            // an IOException instead of a hang.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Published before reading starts so cancel can disconnect it mid-download.
            connection = conn;
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName returns the prefixed name, which is why
                // "itunes:author" is matched as a literal string.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                AudioItem item = null;
                String url = null;
                for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                    if (state == PlaylistLoader.LoadState.CANCELLED) {
                        return;
                    }
                    String tag = parser.getName();
                    if (ev == XmlPullParser.START_TAG) {
                        // A new <item> starts a blank FILE track; title, description or author
                        // tags outside an item, such as the channel's own title, are skipped
                        // because item is null.
                        if ("item".equals(tag)) {
                            item = new AudioItem("", "", "", AudioItem.TrackType.FILE);
                            url = null;
                        } else if (item != null && "enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        } else if (item != null && "title".equals(tag)) {
                            // nextText returns the element's text and moves the parser to its
                            // END_TAG.
                            item.title = parser.nextText().trim();
                        } else if (item != null && "description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if (item != null && "itunes:author".equals(tag)) {
                            item.artist = parser.nextText().trim();
                        }
                    } else if (ev == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                        // An item without a non-empty enclosure url is dropped.
                        if (url != null && !url.isEmpty()) {
                            item.url = url;
                            tracks.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                // Runs on every exit, including a cancel, and clears the field so cancel cannot
                // disconnect a finished connection.
                conn.disconnect();
                connection = null;
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            // A PlaylistExpander(Context) with no id set gives a playlist whose id is the creating
            // screen's class name.
            Playlist p = new Playlist((id != null && !id.isEmpty()) ? id : playlistId, name);
            p.folder = folder;
            p.updatePolicy = updatePolicy;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.title = title;
            p.description = description;
            p.category = category;
            p.author = author;
            p.artwork = artwork;
            p.language = language;
            p.version = version;
            p.artist = artist;
            p.genre = genre;
            p.album = album;
            p.year = year;
            p.sourceFile = sourceFile;
            p.extension = extension;
            p.sourceType = sourceType;
            // Items go into a new list in order; the AudioItem objects themselves are shared with
            // this expander.
            for (AudioItem t : tracks) {
                p.add(t);
            }
            return p;
        }

        /** Stops the expansion and drops its running download. */
        public void cancel() {
            // Set before disconnecting so the IOException that the disconnect causes in readFeed
            // is seen as a cancel and not recorded as FAILED.
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
