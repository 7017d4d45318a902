/*
 * download pins the link for a file, then repeats fetch until one pass brings the whole file,
 * checking between attempts whether to stop and whether the device is online. fetch resumes from
 * the bytes on disk with a Range request, appends, and reports progress about every quarter
 * second. An HTTP error, a stop, or an IOException while online ends the call with an exception,
 * and the partial file is kept for a later call.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP, resuming a partial file with a Range request. Beside a partial file it
 * keeps {@code FILE.url}, the link the partial came from, and keeps using that link while the file is
 * there.
 */
final class ResumableDownloader {
    private static final String TAG = "ResumableDownloader";
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * 250 ms in nanoseconds: the least time between two progress reports within one transfer.
     */
    private static final long PROGRESS_INTERVAL_NS = 250_000_000L;

    interface ProgressListener {
        void onProgress(long downloaded, long total, long speedBps);

        void onOffline();

        boolean shouldStop();

        boolean isOnline();
    }

    void download(File file, String url, long expectedSize, boolean restart, ProgressListener listener)
            throws Exception {
        File urlFile = new File(file.getAbsolutePath() + ".url");
        // restart discards both the partial file and its pinned link, so the fetch starts at byte
        // 0 with the given url.
        if (restart) {
            file.delete();
            urlFile.delete();
        }
        // A partial file without its .url sidecar is still resumed, but against the new url, which
        // is then pinned.
        if (file.exists() && urlFile.isFile()) {
            url = readText(urlFile);
        } else {
            writeText(urlFile, url);
        }

        while (true) {
            checkStop(listener);
            try {
                fetch(file, url, expectedSize, listener);
                return;
            } catch (IOException e) {
                // HTTP status failures are thrown as plain Exception, not IOException, so they
                // never reach this retry path.
                if (listener.isOnline()) {
                    throw e;
                }
                // The network is gone: wait for it, then resume from the bytes on disk.
                Log.i(TAG, "Offline during " + file.getName() + ": " + e.getMessage());
                listener.onOffline();
                // Polls once a second and checks for a stop on each pass, so a cancel while
                // offline ends within about a second via InterruptedException.
                while (!listener.isOnline()) {
                    checkStop(listener);
                    Thread.sleep(1000);
                }
            }
        }
    }

    private void fetch(File file, String url, long expectedSize, ProgressListener listener) throws Exception {
        long have = file.exists() ? file.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(30_000);
            conn.setReadTimeout(60_000);
            conn.setRequestProperty("User-Agent", ProtectedStrings.userAgent());
            // Resume example: 300000 bytes on disk sends "bytes=300000-"; a 206 reply with a
            // Content-Length of 200000 makes total 500000.
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new Exception("HTTP " + code + " for " + file.getName());
            }
            // A server that ignores the Range header answers 200 with the whole file.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                have = 0;
            }
            long length = conn.getContentLengthLong();
            // Without a length header, total falls back to the manifest size and the short-body
            // check below is skipped.
            long total = length >= 0 ? have + length : expectedSize;

            InputStream in = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
            // Appends only when resuming; after a 200 reply have is 0, so the file is rewritten
            // from its start.
            FileOutputStream out = new FileOutputStream(file, have > 0);
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                long windowStart = System.nanoTime();
                long windowBytes = 0;
                long speed = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    checkStop(listener);
                    out.write(buf, 0, n);
                    have += n;
                    windowBytes += n;
                    long dt = System.nanoTime() - windowStart;
                    if (dt >= PROGRESS_INTERVAL_NS) {
                        // Bytes per second over the window: 1 MiB in 0.5 s gives 2097152. Moving
                        // windowStart by dt starts the next window where this one ended.
                        speed = windowBytes * 1_000_000_000L / dt;
                        listener.onProgress(have, total, speed);
                        windowStart += dt;
                        windowBytes = 0;
                    }
                }
                // A final report, even when the last window was shorter than the interval, so the
                // listener sees the end count.
                listener.onProgress(have, total, speed);
                if (length >= 0 && have < total) {
                    throw new IOException("Connection closed at " + have + " of " + total + " bytes");
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void checkStop(ProgressListener listener) throws InterruptedException {
        if (listener.shouldStop()) {
            throw new InterruptedException("Download cancelled");
        }
    }

    private static String readText(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            return new String(in.readAllBytes(), "UTF-8").trim();
        } finally {
            in.close();
        }
    }

    private static void writeText(File f, String text) throws IOException {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(f, false);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
