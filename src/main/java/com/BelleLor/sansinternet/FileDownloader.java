/*
 * Runs download requests on one worker thread, while onStartCommand and the cancel path run on the
 * main thread. The jobs list, guarded by its own lock, holds each request from submission until
 * finished removes it, and the service stops itself once the list is empty. Each download follows
 * up to five redirects and checks the status and content type. It then streams into a .part file
 * and renames that onto the target. Along the way it broadcasts DOWNLOADING and PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED.
 */
package com.BelleLor.sansinternet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads files one at a time, in the order requested. An intent without action is a download
 * request; action CANCEL cancels the queued or running requests for a URI. Progress and results
 * are sent as local broadcasts that carry FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.BelleLor.sansinternet.extra.";
    private static final String BROADCAST = "com.BelleLor.sansinternet.FileDownloader.broadcast.";

    /**
     * cancelled is volatile because the main thread sets it while the worker reads it in its copy
     * loop.
     */
    private class Job implements Runnable {

        final Intent request;
        volatile boolean cancelled;

        Job(Intent request) {
            this.request = request;
        }

        String from() {
            return request.getStringExtra(EXTRA + "FROM_URI");
        }

        @Override
        public void run() {
            try {
                download(this);
            } finally {
                // In finally so a job leaves the list even when download throws a runtime
                // exception.
                finished(this);
            }
        }
    }

    /**
     * One thread with an unbounded queue: execute never rejects while the executor runs, and
     * remove can take back jobs still waiting.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    private final List<Job> jobs = new ArrayList<>();
    /**
     * stopSelf(lastStartId) does nothing if a newer start arrived, so a request racing the last
     * finish keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under the jobs lock so a worker's finished cannot stop the service between recording the
        // start id and adding the job.
        synchronized (jobs) {
            lastStartId = startId;
            if ("com.BelleLor.sansinternet.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                cancel(intent);
            } else {
                Job job = new Job(intent);
                jobs.add(job);
                worker.execute(job);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    // Cancels the jobs for that URI and cache file requested at or before TIMESTAMP. A queued job
    // is dropped at once, a running one stops at its next read.
    private void cancel(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        // A cancel without TIMESTAMP matches every earlier request; a request without one counts
        // as 0. A request at 100 survives a cancel at 90.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
        boolean found = false;
        // Iterates a copy because finished removes from jobs during the loop; it takes the same
        // lock, which this thread already holds.
        for (Job job : new ArrayList<>(jobs)) {
            if (TextUtils.equals(from, job.from())
                    && TextUtils.equals(filename, job.request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"))
                    && (job.request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= timestamp)) {
                found = true;
                // remove succeeds only for a job that has not started; a running job is flagged
                // and reports CANCELLED itself.
                if (worker.remove(job)) {
                    send(job, "CANCELLED");
                    finished(job);
                } else {
                    job.cancelled = true;
                }
            }
        }
        // An item queued in the cache with no job here (restored from its file) is cancelled all the same.
        if (!found) {
            // A throwaway Job wraps the cancel intent to supply the broadcast's extras;
            // finished(null) removes nothing but stops the service when no jobs remain.
            send(new Job(intent), "CANCELLED");
            finished(null);
        }
    }

    private void finished(Job job) {
        synchronized (jobs) {
            jobs.remove(job);
            if (jobs.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    private void download(Job job) {
        Intent request = job.request;
        String from = job.from();
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A job flagged before its download began reports CANCELLED without touching the network.
        if (job.cancelled) {
            send(job, "CANCELLED");
            return;
        }
        send(job, "DOWNLOADING");

        // Complete files only ever appear by rename, so an existing target is a finished download
        File to = new File(toPath);
        // With OVERWRITE false, an existing target is reported as downloaded at once.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && to.exists()) {
            sendDownloaded(job);
            return;
        }

        // Bytes go to TO_PATH plus ".part", so the target only appears by rename once the copy is
        // complete.
        File part = new File(toPath + ".part");
        try {
            URL url = new URL(from);
            HttpURLConnection connection;
            int code;
            // Redirects are followed here, so that http <-> https changes are followed too
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // The loop stops on a non-3xx code, a 3xx without Location, or after five
                // redirects; a 3xx at that point fails below as an HTTP error.
                if ((code / 100 != 3) || (location == null) || (redirects >= 5)) {
                    break;
                }
                connection.disconnect();
                // Location is resolved against the current URL, so relative redirects work.
                url = new URL(url, location);
            }

            if (code / 100 != 2) {
                sendError(job, "HTTP " + code + " " + connection.getResponseMessage());
                connection.disconnect();
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(job, "Unacceptable content type " + type);
                connection.disconnect();
                return;
            }

            // -1 when the server sends no length; passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long nextProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so a cancel ends the copy after the read
                // in progress.
                while (!job.cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS broadcast per 500 ms; the first read always reports
                    // because nextProgress starts at 0.
                    if (now >= nextProgress) {
                        nextProgress = now + 500;
                        send(job, "PROGRESS", new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total)
                                .putExtra(EXTRA + "TO_PATH", toPath));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A cancelled copy leaves a partial .part file, which is deleted so no incomplete file
            // remains.
            if (job.cancelled) {
                part.delete();
                send(job, "CANCELLED");
                return;
            }
            if (!part.renameTo(to)) {
                throw new IOException("Unable to rename " + part + " to " + to);
            }
            sendDownloaded(job);

        } catch (IOException e) {
            // Any failure removes the partial file; an IOException after a cancel is reported as
            // CANCELLED, not as an error.
            part.delete();
            if (job.cancelled) {
                send(job, "CANCELLED");
            } else {
                sendError(job, e.toString());
            }
        }
    }

    private void sendDownloaded(Job job) {
        // All request extras are copied, so receivers get FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME
        // and anything else the requester added.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(job.request));
    }

    private void sendError(Job job, String message) {
        send(job, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Job job, String what) {
        // Plain status broadcasts also carry the request's TO_PATH.
        send(job, what, new Intent().putExtra(EXTRA + "TO_PATH", job.request.getStringExtra(EXTRA + "TO_PATH")));
    }

    /**
     * Every broadcast sent through here carries FROM_URI and AUDIO_CACHE_FILENAME, so listeners
     * can match it to their request.
     */
    private void send(Job job, String what, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(extras
                .setAction(BROADCAST + what)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", job.from())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", job.request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME")));
    }
}
