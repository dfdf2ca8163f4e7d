/*
 * Tests of the metadata tasks against a local HTTP server and Robolectric's shadowed
 * MediaMetadataRetriever. StreamStatusTask is checked on a SHOUTcast-style status page, and
 * AssetMetadataTask and MetadataFetchTask are checked on tags registered for an asset and for a
 * URL or file path. The server's answer depends on the status and page fields that each test sets.
 * Listener callbacks append to calls or infos, and the tests compare those lists as strings.
 * finish makes each task complete, and its results get delivered, before the next step runs.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread sets
     * them.
     */
    private volatile int status = 200;
    private volatile String page = "";
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String agent = ex.getRequestHeaders().getFirst("User-Agent");
            // like a SHOUTcast v1 server: non-browsers get the admin page
            byte[] body = ("/7.html".equals(ex.getRequestURI().getPath()) && agent != null && agent.contains("Mozilla")
                    ? page : "<html><body>SHOUTcast Administrator</body></html>").getBytes("UTF-8");
            // The body length becomes Content-Length, and the body is still sent when status is
            // 404.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * get waits up to 10 seconds for the background work, or throws TimeoutException. Idling the
     * main looper then delivers the result callbacks posted there.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamStatusTask.StreamStatusListener streamListener() {
        return new StreamStatusTask.StreamStatusListener() {
            @Override
            public void onTrackResolved(TrackMetadata m) {
                // Fields follow the order of the status line: current, online, peak, max, total,
                // bitrate, then title. A null result is recorded as "null".
                calls.add(m == null ? "null" : m.currentListeners + "/" + m.online + "/" + m.peakListeners + "/"
                        + m.maxListeners + "/" + m.totalListeners + "/" + m.bitrate + "/" + m.getTitle());
            }

            @Override
            public void onLoadError(String key, int code) {
                calls.add(key + " " + code);
            }
        };
    }

    @Test
    public void liveStreamStatusComesFromSevenHtml() throws Exception {
        // Only /7.html requested with a Mozilla agent gets this page, so a pass shows the task
        // asks for that path like a browser. Trace: "12,1,40,100,30,128,Night Song, Part 2 &amp;
        // more" gives 12/1/40/100/30/128 and the title "Night Song, Part 2 & more". The commas
        // after the sixth field stay in the title, and &amp; is decoded.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,30,128,Night Song, Part 2 &amp; more</body></html>";
        finish(new StreamStatusTask(streamListener()).execute(base + "/live"));
        assertEquals("[12/1/40/100/30/128/Night Song, Part 2 & more]", calls.toString());
    }

    @Test
    public void otherPageOrFailedRequestReportsErrorThenNull() throws Exception {
        String url = base + "/live";
        // A page without the status line reports code -1 and then null. The later 404 reports -3
        // and then null, so each failure makes two calls.
        page = "<html><body>Server is down</body></html>";
        finish(new StreamStatusTask(streamListener()).execute(url));
        // The new status applies only to requests made after this line.
        status = 404;
        finish(new StreamStatusTask(streamListener()).execute(url));
        assertEquals("[" + url + " -1, null, " + url + " -3, null]", calls.toString());
    }

    private final List<TrackInfo> infos = new ArrayList<>();
    /**
     * Shared by both file tests: a result goes to infos, and an error adds "error" to calls.
     */
    private final TrackInfoCallback fileCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            infos.add(info);
        }

        @Override
        public void onError(String message) {
            calls.add("error");
        }
    };

    /**
     * Registers four tags on the shadow retriever under the given data source, so a retriever
     * given an equal source returns them.
     */
    private static void tags(DataSource ds, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void tagsOfAssetAndOfFileByUrl() throws Exception {
        // opened as the screens open it
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio557262_1.wav");
        // The key is the descriptor with its start offset and length, so it matches a retriever
        // given the same three values.
        tags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                "Low Tone", "Band A", "First", "2019");
        String url = base + "/track.mp3";
        // The URL is registered as a string source, and the shadowed retriever answers from these
        // tags.
        tags(DataSource.toDataSource(url), "Far Tone", "Band B", "Second", "2020");

        // Both tasks share one callback, and finish runs them one after the other, so infos holds
        // the asset result first.
        finish(new AssetMetadataTask(fileCallback).execute(afd));
        finish(new MetadataFetchTask(fileCallback).execute(url));

        assertEquals(2, infos.size());
        TrackInfo a = infos.get(0), b = infos.get(1);
        assertEquals("Low Tone|Band A|First|2019", a.getTitle() + "|" + a.artist + "|" + a.album + "|" + a.year);
        assertEquals("Far Tone|Band B|Second|2020", b.getTitle() + "|" + b.artist + "|" + b.album + "|" + b.year);
        // No error callback fired for either task.
        assertEquals("[]", calls.toString());
    }

    @Test
    public void unreadableFileReportsErrorThenNull() throws Exception {
        String path = "/sdcard/Music/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        finish(new MetadataFetchTask(fileCallback).execute("file://" + path));
        assertEquals("[error]", calls.toString());
        // An error still delivers a null info after onError.
        assertEquals(1, infos.size());
        assertNull(infos.get(0));
    }
}
