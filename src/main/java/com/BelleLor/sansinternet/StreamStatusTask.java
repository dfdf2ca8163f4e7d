package com.BelleLor.sansinternet;

import android.text.Html;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a live stream's server:
 * "listeners,status,peak,max,unique,bitrate,song title".
 */
public class StreamStatusTask extends TrackInfoTask<String> {

    /** Listener for a live stream; on failure onLoadError comes first, then onTrackResolved(null). */
    public interface StreamStatusListener {
        void onTrackResolved(TrackMetadata m);

        /** url is the stream URL; code -1: not a 7.html page, -3: HTTP or I/O failure. */
        default void onLoadError(String url, int code) {
        }
    }

    private final StreamStatusListener listener;
    private String url;
    private int errorCode;

    public StreamStatusTask(StreamStatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection conn = (HttpURLConnection) status.openConnection();
            try {
                // SHOUTcast answers agents other than a browser with its HTML admin page
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[8192];
                int len = 0;
                for (int n; len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0; ) {
                    len += n;
                }
                page = new String(buf, 0, len, "UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            errorCode = -3;
            return null;
        }
        // the song title may itself hold commas
        String[] f = page.replaceAll("<[^>]*>", "").split(",", 7);
        try {
            TrackMetadata m = new TrackMetadata();
            m.currentListeners = Integer.parseInt(f[0].trim());
            m.online = Integer.parseInt(f[1].trim());
            m.peakListeners = Integer.parseInt(f[2].trim());
            m.maxListeners = Integer.parseInt(f[3].trim());
            m.totalListeners = Integer.parseInt(f[4].trim());
            m.bitrate = Integer.parseInt(f[5].trim());
            m.title = Html.fromHtml(f[6].trim()).toString();
            return m;
        } catch (RuntimeException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata m) {
        if (m == null) {
            listener.onLoadError(url, errorCode);
        }
        listener.onTrackResolved(m);
    }
}
