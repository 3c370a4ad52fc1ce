/*
 * Downloads one file split over several URLs in parallel, each URL giving a zip chunk.
 * downloadFile parses the request, assigns an id and starts a thread running startDownload, which
 * queues every chunk on a five-thread pool. processResponses waits on the futures in order, aborts
 * all chunks on the first failure, then concatenates the first entry of each chunk zip into the
 * target. Chunk files are saved as chunk<id>_<part>.zip in the external directory and deleted
 * afterwards, and DownloadReporter sends progress and the result. reportFailed clears chunk files
 * left from earlier runs and reports those downloads as aborted.
 */
package com.calmebex.mobileadapter.dataprovider.util;

import android.util.Base64;

import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class FileDownloader {
    private static final String TAG = "FileDownloader";
    /**
     * Wraps from 9999 back to 0 in downloadFile.
     */
    private static int downloadId = 0;
    static final String downloadPath = Helper.externalDir().getAbsolutePath();
    static final int THREADS = 5;
    /**
     * Attempts per chunk before the chunk is reported as failed.
     */
    static final int TRIES = 9;
    static FileDownloader _instance = null;

    public static FileDownloader instance() {
        if (_instance == null)
            _instance = new FileDownloader();
        return _instance;
    }

    protected FileDownloader() {
    }

    /**
     * Chunk file names carry the download id, so chunk7_0.zip and chunk7_1.zip are both deleted
     * but give a single "Operation aborted" result for id 7, sent with no delay; the target name
     * is no longer known.
     */
    public void reportFailed() {
        Set<Integer> dlIds = new HashSet<>();
        Pattern pattern = Pattern.compile("chunk(\\d+)_\\d+\\.zip");
        for (File f: new File(downloadPath).listFiles()) {
            Matcher m = pattern.matcher(f.getName());
            if (m.matches()) {
                dlIds.add(Integer.valueOf(m.group(1)));
                f.delete();
            }
        }
        for (Integer id: dlIds) {
            new DownloadReporter(id, "Unknown").reportResult("Operation aborted", 0);
        }
    }

    interface IProgressCallback {
        void progress(long value);
    }

    /**
     * Reads until end of stream. After each block it checks the interrupt flag, so shutdownNow on
     * the pool stops a running chunk copy; the callback gets the running byte total.
     */
    private void copyStream(InputStream is, OutputStream os, IProgressCallback callback) throws Exception {
        byte[] buffer = new byte[4096];
        int count;
        long total = 0;
        while ((count = is.read(buffer)) >= 0) {
            total += count;
            os.write(buffer, 0, count);
            if (Thread.interrupted()) throw new InterruptedException();
            if (callback != null)
                callback.progress(total);
        }
    }

    /**
     * User info in the URL, as in user:pass@host, is sent as a Basic Authorization header. Any
     * non-2xx reply, e.g. 404 (404 / 100 = 4), disconnects and throws with the code and message.
     */
    protected HttpURLConnection getHttpConnection(String url) throws Exception {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        if (u.getUserInfo() != null) {
            String basicAuth = "Basic " + Base64.encodeToString(u.getUserInfo().getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", basicAuth);
        }
        conn.connect();
        if (conn.getResponseCode() / 100 != 2) {
            conn.disconnect();
            throw new Exception("Http error " + conn.getResponseCode() + ": " + conn.getResponseMessage());
        }
        return conn;
    }

    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Tries up to TRIES times while the pool is running. Each attempt deletes any partial file and
     * sends NEW_PART to reset the speed sample. The response carries an error only when every
     * attempt failed, or "Operation cancelled" when the pool was shut down before the first
     * attempt.
     */
    private DownloadResponse downloadChunk(int fileId, String url, int part, DownloadReporter reporter, ExecutorService pool) {
        DownloadResponse response = new DownloadResponse();
        response.part = part;
        response.file = new File(downloadPath, "chunk" + fileId + "_" + part + ".zip");
        String errorText = "Operation cancelled";
        for (int i = 1; i <= TRIES && !pool.isShutdown(); i++) {
            InputStream is = null;
            FileOutputStream fs = null;
            try {
                if (response.file.exists())
                    response.file.delete();
                Log.i(TAG, "download chunk " + fileId + "_" + part + " (attempt " + i +")");
                reporter.reportProgress(part, 0f, DownloadReporter.NEW_PART);
                HttpURLConnection conn = getHttpConnection(url);
                // Notices a cancel that arrived while connecting, before any data is streamed.
                if (Thread.interrupted()) throw new InterruptedException();
                is = conn.getInputStream();
                // getContentLength gives -1 when the server sends no length.
                long length = conn.getContentLength();
                fs = new FileOutputStream(response.file);
                // progress is only reported when the content length is known
                copyStream(is, fs, length > 0
                        ? total -> reporter.reportProgress(part, (float) total / length, total)
                        : null);
                // Marks the part complete, which always forces a progress event.
                reporter.reportProgress(part, 1f, length);
                return response;
            } catch (Exception ex) {
                errorText = "Chunk " + part +" (attempt " + i + ") download error: " + ex.toString();
                Log.e(TAG, errorText);
            } finally {
                closeStream(is);
                closeStream(fs);
            }
        }
        response.error = errorText;
        return response;
    }

    /**
     * Ordered by part index so that buildFile can restore URL order after the chunks finish in any
     * order.
     */
    class DownloadResponse implements Comparable {
        public int part;
        public String error;
        public File file;

        public DownloadResponse() {
            error = null;
            file = null;
        }

        public void dispose() {
            if (file != null && file.exists())
                file.delete();
        }

        @Override
        public int compareTo(Object ob) {
            return part - ((DownloadResponse) ob).part;
        }
    }

    private void clearResponses(List<DownloadResponse> responses) {
        for (DownloadResponse r : responses) {
            r.dispose();
        }
    }

    /**
     * Sorts by part and appends the first entry of each chunk zip; every chunk zip must hold at
     * least one entry.
     */
    private void buildFile(List<DownloadResponse> responses, File file) throws Exception {
        Collections.sort(responses);
        try (FileOutputStream fs = new FileOutputStream(file)) {
            for (DownloadResponse r : responses) {
                try (ZipFile zip = new ZipFile(r.file)) {
                    InputStream is = zip.getInputStream(zip.entries().nextElement());
                    copyStream(is, fs, null);
                }
            }
        }
    }

    private void cancelFutures(List<Future<DownloadResponse>> futures) {
        for (Future f : futures)
            if (!f.isDone())
                f.cancel(true);
    }

    /**
     * Futures are awaited in submission order and get blocks. The first chunk error shuts down and
     * interrupts the pool and cancels unfinished futures; later cancelled futures set "Operation
     * cancelled". The finally block shuts down the pool and deletes the chunk files whether or not
     * the build succeeds.
     */
    private void processResponses(List<Future<DownloadResponse>> futures, File file, ExecutorService pool) throws Exception {
        String errorText = null;
        List<DownloadResponse> responses = new ArrayList<>();
        for (Future<DownloadResponse> f : futures) {
            if (f.isCancelled()) {
                errorText = "Operation cancelled";
            } else {
                DownloadResponse r = f.get();
                responses.add(r);
                if (r.error != null) {
                    Log.w(TAG, "Chunk download error. Shutdown pool.");
                    pool.shutdown();
                    pool.shutdownNow();
                    cancelFutures(futures);
                }
            }
        }
        // A chunk's own error text takes precedence over the generic cancellation message.
        for (DownloadResponse r : responses) {
            if (r.error != null) {
                errorText = r.error;
                break;
            }
        }
        try {
            if (errorText != null)
                throw new Exception(errorText);
            buildFile(responses, file);
        } finally {
            pool.shutdown();
            clearResponses(responses);
        }
    }

    private void startDownload(int fileId, String[] urls, File targetFile, int delay) {
        DownloadReporter reporter = new DownloadReporter(fileId, targetFile.toString());
        try {
            Log.i(TAG, "Start download " + targetFile.toString());

            if (targetFile.exists())
                if (!targetFile.delete())
                    throw new Exception("Remove file failed: " + targetFile.toString());

            // Core and maximum are both THREADS with an unbounded queue, so every chunk is queued
            // at once and at most five run together.
            ExecutorService pool = new ThreadPoolExecutor(THREADS, THREADS,
                    Long.MAX_VALUE, TimeUnit.NANOSECONDS,
                    new LinkedBlockingQueue<>());
            List<Future<DownloadResponse>> futures = new ArrayList<>();

            for (int i = 0; i < urls.length; i++) {
                reporter.addPart(i, urls[i]);
                final int part = i;
                // The pool is passed in so downloadChunk stops retrying once it is shut down.
                futures.add(pool.submit(() -> downloadChunk(fileId, urls[part], part, reporter, pool)));
            }

            reporter.start();
            processResponses(futures, targetFile, pool);
            // Success is reported after the requested delay, failures with no delay.
            reporter.reportResult(null, delay);
        } catch (Exception e) {
            Log.e(TAG, "Error in file download " + targetFile.getName());
            Log.printStackTrace(e);
            reporter.reportResult(e.toString(), 0);
        }
        reporter.dispose();
    }

    /**
     * "urls" is a comma-separated list, one chunk per URL in order ("u1,u2,u3" gives parts 0 to
     * 2); "target" is the output path and "reportPeriod" defaults to 15.
     */
    public int downloadFile(JsonNode params) throws Exception {
        String[] urls = params.get("urls").asText().split(",");
        File targetFile = new File(params.get("target").asText());
        int reportPeriod = (params.has("reportPeriod")) ? params.get("reportPeriod").asInt(15) : 15;

        // Creating and deleting the target checks up front that the path can be created, so a bad
        // path throws here, in the caller's thread.
        if (!targetFile.exists()) {
            targetFile.createNewFile();
            targetFile.delete();
        }

        // The id is taken before the increment; once the counter passes 9999 it restarts at 0.
        int id = downloadId++;
        if (downloadId > 9999) {
            downloadId = 0;
        }

        // Returns at once with the id; the download runs on its own thread and reports through
        // DownloadReporter events.
        new Thread(() -> {
            startDownload(id, urls, targetFile, reportPeriod);
        }).start();

        return id;
    }
}
