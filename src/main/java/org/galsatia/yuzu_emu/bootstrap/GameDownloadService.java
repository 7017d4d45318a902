/*
 * A foreground Android service that prepares local game data on one background thread: it unpacks
 * bundled assets if needed, waits for a connection, fetches a manifest of items, downloads each
 * missing item with ResumableDownloader, renames each finished download to its final name, and
 * then runs the GPU driver install before stopping itself. Each progress, phase, completion and
 * error event goes both to BootstrapUiBridge and out as a package-scoped broadcast. The network
 * listener and the worker share the volatile pausedForNetwork and stopRequested flags. The
 * extractor, the downloader and waitUntilOnline poll stopRequested, which onDestroy sets. The
 * worker exists only after onStartCommand, which both enters the foreground and starts the thread.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class GameDownloadService extends Service {
    private static final String TAG = "GameDownloadService";

    /**
     * Intent actions sent only to this app's package; their payloads use the EXTRA_ keys below.
     */
    private static final String ACTION_PROGRESS = "org.galsatia.yuzu_emu.bootstrap.ACTION_PROGRESS";
    private static final String ACTION_COMPLETE = "org.galsatia.yuzu_emu.bootstrap.ACTION_COMPLETE";
    private static final String ACTION_ERROR = "org.galsatia.yuzu_emu.bootstrap.ACTION_ERROR";
    private static final String ACTION_PHASE = "org.galsatia.yuzu_emu.bootstrap.ACTION_PHASE";
    private static final String EXTRA_PHASE = "phase";
    private static final String EXTRA_PERCENT = "percent";
    private static final String EXTRA_DOWNLOADED = "downloaded";
    private static final String EXTRA_TOTAL = "total";
    private static final String EXTRA_SPEED = "speed_bps";
    private static final String EXTRA_STATUS = "status";
    private static final String EXTRA_ERROR = "message";
    private static final String EXTRA_FILE_NAME = "file_name";
    private static final String EXTRA_FILE_INDEX = "file_index";
    private static final String EXTRA_FILE_COUNT = "file_count";

    /**
     * Phase codes carried in EXTRA_PHASE; these three are the only values this class sends.
     */
    private static final int PHASE_DOWNLOADING = 1;
    private static final int PHASE_OFFLINE = 3;
    private static final int PHASE_UNPACKING = 4;

    /**
     * Id given to startForeground, so the notification built there becomes the service's
     * foreground notification.
     */
    static final int NOTIFICATION_ID = 17732;

    /**
     * Guards the check-and-start of worker so overlapping onStartCommand calls create at most one
     * live thread.
     */
    private final Object lock = new Object();

    /**
     * Set from the main thread and read by the worker and the extractor and downloader callbacks,
     * which is why it is volatile.
     */
    private volatile boolean stopRequested;
    /**
     * Set on network loss or while waiting, and cleared on resume; waitUntilOnline uses it so the
     * offline and resumed phases are each broadcast once per pause.
     */
    private volatile boolean pausedForNetwork;
    private Thread worker;
    private NetworkMonitor networkMonitor;
    private BootstrapNotifier notifier;

    @Override
    public void onCreate() {
        super.onCreate();
        notifier = new BootstrapNotifier(this);
        // These callbacks only flip pausedForNetwork and report state; the actual waiting happens
        // in waitUntilOnline and through the downloader's isOnline check.
        networkMonitor = new NetworkMonitor(this, new NetworkMonitor.Listener() {
            @Override
            public void onNetworkAvailable() {
                pausedForNetwork = false;
                broadcastPhase(PHASE_DOWNLOADING, ProtectedStrings.downloading());
            }

            @Override
            public void onNetworkLost() {
                pausedForNetwork = true;
                broadcastPhase(PHASE_OFFLINE, ProtectedStrings.offline());
                notifier.update(ProtectedStrings.notificationTitle(), ProtectedStrings.offline(), -1);
            }
        });
        // Stays registered for the service's lifetime and is unregistered in onDestroy.
        networkMonitor.register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 10 and later the three-argument startForeground declares the data-sync
        // foreground type; older releases get the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notifier.buildNotification(ProtectedStrings.notificationTitle(), ProtectedStrings.downloading(), 0),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            );
        } else {
            startForeground(
                NOTIFICATION_ID,
                notifier.buildNotification(ProtectedStrings.notificationTitle(), ProtectedStrings.downloading(), 0)
            );
        }

        synchronized (lock) {
            // A finished or failed worker is not alive, so a later start command launches a fresh
            // run from the beginning; stopRequested is reset first so a stale flag cannot cancel
            // it at once.
            if (worker == null || !worker.isAlive()) {
                stopRequested = false;
                worker = new Thread(new Worker(), "GameDownloadWorker");
                worker.start();
            }
        }

        // The system does not recreate the service after its process is killed; a new start
        // command begins a new run, and already-complete files are skipped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only signals the worker, which sees it at its next poll and may run briefly after this
        // returns.
        stopRequested = true;
        if (networkMonitor != null) {
            networkMonitor.unregister();
        }
        notifier.cancel();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    private final class Worker implements Runnable {
        @Override
        public void run() {
            try {
                if (!AssetsExtractor.isAssetsExtracted(GameDownloadService.this)) {
                    broadcastPhase(PHASE_UNPACKING, ProtectedStrings.unpackingData());
                    notifier.update(ProtectedStrings.notificationTitle(), ProtectedStrings.unpackingData(), 0);
                    AssetsExtractor.extract(GameDownloadService.this, new UnzipHelper.ProgressListener() {
                        @Override
                        public void onProgress(int percent) {
                            broadcastProgress(PHASE_UNPACKING, percent, 0, 0, 0, ProtectedStrings.unpackingData(), null, 0, 0);
                            notifier.update(ProtectedStrings.notificationTitle(), ProtectedStrings.unpackingData() + " " + percent + "%", percent);
                        }

                        @Override
                        public boolean shouldStop() {
                            return stopRequested;
                        }
                    });
                }

                // Checked again so that any case where extraction left the data unprepared ends
                // the run as an error before any network work.
                if (!AssetsExtractor.isAssetsExtracted(GameDownloadService.this)) {
                    throw new Exception("Local data files were not prepared (files.zip unpack failed)");
                }

                // Blocks, polling once a second, until online before the manifest request.
                waitUntilOnline("manifest");
                List<BootstrapDownloadItem> items = GameManifestFetcher.fetch();

                File gamesDir = BootstrapPaths.getGamesDir(GameDownloadService.this);
                // totalBytes sums every item, while completedBytes starts with items whose final
                // file already qualifies, so overall progress resumes where earlier runs ended.
                // Sizes 100, 200 and 300 with the first done give 100 of 600, about 16%.
                long totalBytes = 0;
                long completedBytes = 0;
                for (BootstrapDownloadItem item : items) {
                    totalBytes += item.size;
                    if (isGameFileComplete(gamesDir, item)) {
                        completedBytes += item.size;
                    }
                }

                broadcastPhase(PHASE_DOWNLOADING, ProtectedStrings.downloading());
                ResumableDownloader downloader = new ResumableDownloader();
                // A 403 can replace items with a refreshed manifest read at the same index i, so
                // that manifest must keep the same order and length.
                for (int i = 0; i < items.size(); i++) {
                    if (stopRequested) {
                        throw new InterruptedException("Download cancelled");
                    }

                    BootstrapDownloadItem item = items.get(i);
                    final int fileIndex = i + 1;
                    final int fileCount = items.size();
                    final String nspFileName = item.getNspFileName();
                    File zipFile = new File(gamesDir, item.getZipFileName());
                    File nspFile = new File(gamesDir, item.getNspFileName());

                    if (isGameFileComplete(gamesDir, item)) {
                        continue;
                    }

                    // A zip from an earlier run that already reached the expected size is only
                    // renamed, not fetched again; an item of size 0 or less never takes this
                    // shortcut.
                    if (item.size > 0 && zipFile.exists() && zipFile.length() >= item.size) {
                        finalizeZipToNsp(zipFile, nspFile);
                        completedBytes += item.size;
                        continue;
                    }

                    String url = item.url;
                    // Frozen per item for the listener, so progress adds this item's bytes to what
                    // finished before it.
                    final long baseCompleted = completedBytes;
                    final long aggregateTotalBytes = totalBytes;
                    // Counts only HTTP 403 failures for this item; every other error ends the
                    // whole run.
                    int forbiddenRetries = 0;

                    while (true) {
                        try {
                            downloader.download(zipFile, url, item.size, false, new ResumableDownloader.ProgressListener() {
                                @Override
                                public void onProgress(long downloaded, long fileTotal, long speed) {
                                    // With a known aggregate, baseCompleted 100, downloaded 50 and
                                    // total 600 give 150 * 100 / 600 = 25%. With no aggregate it
                                    // falls back to this file's own share, capped at 100.
                                    long overallDownloaded = baseCompleted + downloaded;
                                    long overallTotal = aggregateTotalBytes > 0 ? aggregateTotalBytes : fileTotal;
                                    int percent = 0;
                                    if (aggregateTotalBytes > 0) {
                                        percent = (int) Math.min(100, (overallDownloaded * 100) / aggregateTotalBytes);
                                    } else if (fileTotal > 0) {
                                        percent = (int) Math.min(100, (downloaded * 100) / fileTotal);
                                    }
                                    // The format string receives the final file name, the 1-based
                                    // index and the item count.
                                    String status = String.format(Locale.getDefault(), ProtectedStrings.downloadingFile(), nspFileName, fileIndex, fileCount);
                                    broadcastProgress(PHASE_DOWNLOADING, percent,
                                            aggregateTotalBytes > 0 ? overallDownloaded : downloaded,
                                            overallTotal, speed, status, nspFileName, fileIndex, fileCount);
                                    notifier.update(ProtectedStrings.notificationTitle(),
                                            formatNotificationText(aggregateTotalBytes > 0 ? overallDownloaded : downloaded, overallTotal, speed), percent);
                                }

                                @Override
                                public void onOffline() {
                                    pausedForNetwork = true;
                                    broadcastPhase(PHASE_OFFLINE, ProtectedStrings.offline());
                                }

                                @Override
                                public boolean shouldStop() {
                                    return stopRequested;
                                }

                                @Override
                                public boolean isOnline() {
                                    return networkMonitor.isOnline();
                                }
                            });
                            // The retry loop is left only when a download returns without
                            // throwing.
                            break;
                        } catch (Exception downloadError) {
                            String message = downloadError.getMessage();
                            // Retries depend on the exception text containing "HTTP 403"; a null
                            // message or any other text rethrows and ends the run.
                            if (message == null || !message.contains("HTTP 403")) {
                                throw downloadError;
                            }

                            forbiddenRetries++;
                            // Allows three manifest refreshes; a fourth 403 fails with a
                            // file-specific message.
                            if (forbiddenRetries > 3) {
                                throw new Exception("HTTP 403 for " + nspFileName + " (download link expired or blocked)");
                            }

                            Log.w(TAG, "Refreshing manifest after HTTP 403 for " + nspFileName + " (attempt " + forbiddenRetries + ")");
                            // The zip's .url companion is removed before retrying with the new
                            // link, while the partial zip itself is kept.
                            File urlFile = new File(zipFile.getAbsolutePath() + ".url");
                            if (urlFile.exists()) {
                                urlFile.delete();
                            }
                            // Waits two seconds before asking for a fresh manifest.
                            Thread.sleep(2000);

                            // Re-read the manifest to obtain a fresh link for this item.
                            items = GameManifestFetcher.fetch();
                            item = items.get(i);
                            url = item.url;
                        }
                    }

                    // Reached only after a successful download, so the zip is expected to exist
                    // here.
                    finalizeZipToNsp(zipFile, nspFile);
                    completedBytes += item.size;
                }

                // Runs only after every item is in place; a failure here takes the same error path
                // as a download failure.
                GpuDriverBootstrap.install(GameDownloadService.this);

                notifier.cancel();
                dispatchComplete();
                stopSelf();
            } catch (Exception e) {
                Log.e(TAG, "Bootstrap failed", e);
                dispatchError(e.getMessage());
                notifier.cancel();
                stopSelf();
            }
        }
    }

    /**
     * A total of 0 or less shows as "?"; for example 1536, 0 and 2048 give "1.5 KB / ?  2.0 KB/s".
     */
    private String formatNotificationText(long downloaded, long total, long speed) {
        return formatBytes(downloaded) + " / " + (total > 0 ? formatBytes(total) : "?") + "  " + formatSpeed(speed);
    }

    /**
     * The three file extras are added only when fileName is non-null, so unpacking progress, which
     * passes null, carries none of them.
     */
    private void broadcastProgress(int phase, int percent, long downloaded, long total, long speed, String status,
                                   String fileName, int fileIndex, int fileCount) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_PHASE, phase);
        intent.putExtra(EXTRA_PERCENT, percent);
        intent.putExtra(EXTRA_DOWNLOADED, downloaded);
        intent.putExtra(EXTRA_TOTAL, total);
        intent.putExtra(EXTRA_SPEED, speed);
        intent.putExtra(EXTRA_STATUS, status);
        if (fileName != null) {
            intent.putExtra(EXTRA_FILE_NAME, fileName);
            intent.putExtra(EXTRA_FILE_INDEX, fileIndex);
            intent.putExtra(EXTRA_FILE_COUNT, fileCount);
        }
        dispatchProgress(intent);
    }

    private void broadcastPhase(int phase, String status) {
        Intent intent = new Intent(ACTION_PHASE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_PHASE, phase);
        intent.putExtra(EXTRA_STATUS, status);
        dispatchPhase(intent);
    }

    /**
     * Delivers each event in process through the bridge first, then as a broadcast.
     */
    private void dispatchProgress(Intent intent) {
        BootstrapUiBridge.deliverProgress(intent);
        sendBroadcastCompat(intent);
    }

    private void dispatchPhase(Intent intent) {
        BootstrapUiBridge.deliverPhase(intent);
        sendBroadcastCompat(intent);
    }

    private void dispatchComplete() {
        BootstrapUiBridge.deliverComplete();
        sendBroadcastCompat(new Intent(ACTION_COMPLETE).setPackage(getPackageName()));
    }

    /**
     * The message may be null when the failing exception had none.
     */
    private void dispatchError(String message) {
        BootstrapUiBridge.deliverError(message);
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR, message);
        intent.setPackage(getPackageName());
        sendBroadcastCompat(intent);
    }

    /**
     * On Android 13 and later FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers
     * registered at runtime; setFlags replaces any flags already on the intent.
     */
    private void sendBroadcastCompat(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        }
        sendBroadcast(intent);
    }

    /**
     * A size of 0 or less means unknown, so any non-empty file counts as complete; otherwise its
     * length must reach the size, so 999 bytes of a 1000-byte item is incomplete.
     */
    private boolean isGameFileComplete(File gamesDir, BootstrapDownloadItem item) {
        File nspFile = new File(gamesDir, item.getNspFileName());
        if (!nspFile.exists() || nspFile.length() <= 0) {
            return false;
        }
        return item.size <= 0 || nspFile.length() >= item.size;
    }

    private void finalizeZipToNsp(File zipFile, File nspFile) throws Exception {
        if (!zipFile.exists()) {
            throw new Exception("Downloaded file missing: " + zipFile.getName());
        }

        // When both names resolve to the same path there is nothing to rename, and only the .url
        // companion is removed.
        if (zipFile.getAbsolutePath().equals(nspFile.getAbsolutePath())) {
            File urlFile = new File(zipFile.getAbsolutePath() + ".url");
            if (urlFile.exists()) {
                urlFile.delete();
            }
            return;
        }

        // The old target is deleted first so the rename lands on a free name; a delete that fails
        // aborts before the zip is touched.
        if (nspFile.exists() && !nspFile.delete()) {
            throw new Exception("Cannot replace existing file: " + nspFile.getName());
        }

        String sourceName = zipFile.getName();
        String targetName = nspFile.getName();
        // The companion keeps the zip's name and is removed only after the rename succeeds.
        File urlFile = new File(zipFile.getAbsolutePath() + ".url");
        if (!zipFile.renameTo(nspFile)) {
            throw new Exception("Failed to rename " + sourceName + " to " + targetName);
        }
        if (urlFile.exists()) {
            urlFile.delete();
        }
        Log.i(TAG, "Renamed " + sourceName + " -> " + targetName);
    }

    /**
     * Uses 1024-based units with a US locale for a dot decimal: 1536 gives "1.5 KB" and 5 * 1024^3
     * gives "5.00 GB".
     */
    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Zero or negative speeds show as "0 KB/s"; below 1 MiB/s the value is in KB, so 512000 gives
     * "500.0 KB/s".
     */
    static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond <= 0) return "0 KB/s";
        if (bytesPerSecond < 1024L * 1024) return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024.0);
        return String.format(Locale.US, "%.2f MB/s", bytesPerSecond / (1024.0 * 1024.0));
    }

    /**
     * Checks stop and sleeps one second on each pass while offline. The resumed phase is broadcast
     * only if a pause was flagged, whether by this loop or by the network listener.
     */
    private void waitUntilOnline(String phaseName) throws InterruptedException {
        while (!networkMonitor.isOnline()) {
            if (stopRequested) {
                throw new InterruptedException("Download cancelled");
            }
            if (!pausedForNetwork) {
                pausedForNetwork = true;
                Log.i(TAG, "Waiting for network before " + phaseName);
                broadcastPhase(PHASE_OFFLINE, ProtectedStrings.offline());
            }
            Thread.sleep(1000);
        }
        if (pausedForNetwork) {
            pausedForNetwork = false;
            broadcastPhase(PHASE_DOWNLOADING, ProtectedStrings.downloading());
        }
    }
}
