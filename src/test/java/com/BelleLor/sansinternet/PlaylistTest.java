/*
 * Exercises Playlist.PlaylistExpander and Playlist against a local HttpServer on a free loopback
 * port, where "/feed" serves a fixed RSS document and "/slow" holds each request until the latch
 * is released or 20 seconds pass. The expansion test checks that a PODCAST entry is replaced by
 * the feed's playable items while FILE entries pass through unchanged. The cancel test runs expand
 * on its own thread against "/slow" and cancels it mid-request, and the stepping test walks
 * indices under each repeat mode. tearDown releases the latch before stopping the server so no
 * handler stays blocked.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of Playlist the managers and the player lean on: podcast expansion, cancel, and stepping. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items, but the middle one has no enclosure, so the expansion test expects just two
     * episodes from it; the first also carries a description and itunes:author to check how fields
     * are mapped.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Show</title>"
            + "<item><title>Ep 1</title><description>first</description><itunes:author>Ann</itunes:author>"
            + "<enclosure url=\"http://127.0.0.1/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1/ep2.mp3\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    /**
     * A count of one means the single countDown in tearDown frees every blocked "/slow" handler at
     * once.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick any free port; url() reads the bound port back, so runs
        // never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", ex -> {
            byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        // No response is ever written; the exchange is only closed once released, so a client
        // reading it stays blocked and the expansion stays busy.
        server.createContext("/slow", ex -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // test over
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Counting down first lets any waiting handler return before stop(0) shuts the server
        // without delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A fresh expander per use, since the cancel test shows a cancel outlives the call that made
     * it.
     */
    private static Playlist.PlaylistExpander expander() {
        return new Playlist.PlaylistExpander("id", "name");
    }

    @Test
    public void podcastEntryIsReplacedByTheFeedsEpisodes() {
        // The four arrays are parallel, one slot per entry, the last naming its type; one FILE
        // plus the two feed items with enclosures gives size 3.
        Playlist p = expander().expand(new String[] {"a.wav", url("/feed")}, new String[] {"A", "Show"},
                new String[] {"", ""}, new String[] {"FILE", "PODCAST"}).build();
        assertEquals(3, p.size());
        assertEquals("a.wav", p.getUrl(0));
        assertEquals("http://127.0.0.1/ep1.mp3", p.getUrl(1));
        assertEquals("Ep 1", p.getItem(1).title);
        assertEquals("first", p.getItem(1).description);
        assertEquals("Ann", p.getItem(1).artist);
        // Episodes are expected to come out as FILE tracks, not PODCAST.
        assertEquals(AudioItem.TrackType.FILE, p.getItem(1).type);
        assertEquals("Ep 2", p.getItem(2).title);

        // No context handles "/missing", so the fetch fails, and build() is expected to give null
        // rather than an empty playlist.
        assertNull(expander().expand(new String[] {url("/missing")}, new String[] {"x"}, new String[] {""},
                new String[] {"PODCAST"}).build());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        Playlist.PlaylistExpander e = expander();
        Thread worker = new Thread(() -> e.expand(new String[] {url("/slow")}, new String[] {"x"},
                new String[] {""}, new String[] {"PODCAST"}));
        worker.start();
        // Polls up to 500 × 10 ms, about 5 s, for the worker to report running, then waits 200 ms
        // more so its request is parked in the "/slow" handler.
        for (int n = 0; n < 500 && !e.isRunning(); n++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        e.cancel();
        // The 5 s bound turns a cancel that fails to free the pending request into a live worker
        // and a failed assertion instead of a hung run.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(e.isCancelled());
        assertNull(e.build());

        // A cancel that lands before expand() starts is kept.
        Playlist.PlaylistExpander early = expander();
        // A cancel made before expand is expected to make even a plain FILE list build to null.
        early.cancel();
        assertNull(early.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"})
                .build());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = expander().expand(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"FILE", "FILE", "FILE"}).build();
        // Index 2 is the last of three entries.
        p.setCurrentIndex(2);
        // With the repeat mode the playlist is built with, a COMPLETED advance at the end returns
        // false and stays at 2, while a MANUAL one wraps to 0.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // At index 0 previous still returns true but the index stays 0 in this mode.
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes a completed track replay the same index.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a completed advance from 2
        // goes back to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(1);
        // Shuffling is expected to keep "B", the current item before the shuffle, as the current
        // item after it.
        p.shuffle();
        assertEquals("B", p.getCurrentItem().title);
    }
}
