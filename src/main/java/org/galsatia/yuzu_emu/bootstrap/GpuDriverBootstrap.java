/*
 * Detects the device GPU, downloads a matching driver ZIP from the URLs GpuDriverApi returns,
 * extracts it into app storage and points config.ini at it, then offers a restart into
 * MainActivity. install drives the sequence: probe, resolve, readiness check, download with
 * hand-followed redirects and throttled progress broadcasts, extraction with a path-containment
 * check, and an in-place edit of the [GpuDriver] section. The restart path puts a full-screen
 * overlay on the current Activity. Its button marks bootstrap as done, clears the first-launch
 * flag, starts MainActivity in a cleared task and kills the current process. State is shared only
 * through files, SharedPreferences and broadcasts; the class holds nothing but constants.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Установка видеодрайвера и перезапуск Eden после настройки. */
public final class GpuDriverBootstrap {
    private static final String TAG = "GpuDriverBootstrap";
    private static final String MAIN_ACTIVITY = "org.galsatia.yuzu_emu.ui.main.MainActivity";
    /**
     * Used both as the buffer size of the network stream and as the chunk size for each read and
     * write during download and unzip.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Sent as the User-Agent header on every request opened by open, including each redirect hop.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * Attached to every phase and progress broadcast so receivers can tell which bootstrap step is
     * reporting.
     */
    private static final int PHASE_GPU_DRIVER = 5;
    private static final String STATUS_DOWNLOAD = "Загрузка видеодрайвера...";
    private static final String STATUS_INSTALL = "Установка видеодрайвера...";

    private GpuDriverBootstrap() {}

    /** Скачать подходящий драйвер с store API и выбрать его в Eden. */
    public static void install(Context context) {
        // Any failure, Errors included, is logged and swallowed, so callers cannot tell a skipped
        // install from a completed one. The application context keeps file paths and broadcasts
        // independent of a short-lived Activity.
        try {
            installInner(context.getApplicationContext());
        } catch (Throwable t) {
            Log.w(TAG, "GPU driver skipped: " + t.getMessage(), t);
        }
    }

    /** Показать плашку «Перезапустить» поверх текущей Activity. */
    public static void promptRestartAfterSetup(Activity activity) {
        if (activity == null) {
            return;
        }
        // The overlay must be built on the UI thread; runOnUiThread runs it at once when already
        // there, otherwise queues it.
        activity.runOnUiThread(new ShowRestartUi(activity));
    }

    public static void openMainAfterBootstrap(Context context) {
        if (context == null) {
            return;
        }
        // The first-launch flag is written synchronously before posting, so it is stored before
        // MainActivity is started.
        skipEdenFirstLaunchWizard(context);
        // Posting to the main looper lets this be called from a worker thread; OpenMainUi runs
        // later on the main thread.
        new Handler(Looper.getMainLooper()).post(new OpenMainUi(context));
    }

    /** Полный перезапуск: MainActivity в новой задаче, текущий процесс завершается. */
    public static void relaunchMainInFreshProcess(Context context) {
        // Falls back to the given context when getApplicationContext yields null; with no context
        // at all the process is simply killed.
        Context app = context != null ? context.getApplicationContext() : null;
        if (app == null) {
            app = context;
        }
        if (app == null) {
            Process.killProcess(Process.myPid());
            return;
        }
        try {
            // commit writes synchronously, which matters because the process is killed a few lines
            // below and an asynchronous apply could be lost with it.
            app.getSharedPreferences("game_bootstrap", Context.MODE_PRIVATE).edit()
                    .putBoolean("game_bootstrap_done", true)
                    .commit();
        } catch (Throwable t) {
            Log.w(TAG, "Could not commit bootstrap-done: " + t.getMessage());
        }
        skipEdenFirstLaunchWizard(app);
        try {
            Intent intent = mainActivityIntent(app, false);
            // CLEAR_TASK together with NEW_TASK removes the activities already in the task, so
            // MainActivity starts alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // An Activity starts the intent itself; otherwise the application context is used,
            // which relies on the NEW_TASK flag already set.
            if (context instanceof Activity) {
                context.startActivity(intent);
            } else {
                app.startActivity(intent);
            }
            Log.i(TAG, "Restarting into MainActivity");
        } catch (Throwable t) {
            Log.w(TAG, "Restart MainActivity failed: " + t.getMessage());
        }
        // Runs even when starting MainActivity failed, ending this process after the intent has
        // been handed to the system.
        Process.killProcess(Process.myPid());
    }

    private static void skipEdenFirstLaunchWizard(Context context) {
        if (context == null) {
            return;
        }
        try {
            // The package name plus _preferences is the file PreferenceManager uses for default
            // shared preferences, so the flag lands in the app's default store; commit makes it
            // durable before any following restart or kill.
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("FirstApplicationLaunch", false).commit();
        } catch (Throwable t) {
            Log.w(TAG, "Could not skip first-launch wizard: " + t.getMessage());
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels with the display density and truncates toward zero; for example 18
        // dp at density 2.625 gives 47.25, stored as 47.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                context.getResources().getDisplayMetrics());
    }

    private static Intent mainActivityIntent(Context context, boolean singleTop) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), MAIN_ACTIVITY);
        // true leaves the intent without flags, for an Activity caller; false adds NEW_TASK, which
        // a non-Activity context needs.
        if (!singleTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static void installInner(Context context) throws Exception {
        GpuProbe.Result gpu = GpuProbe.probe();
        // Only a probe reporting adreno with a positive model number continues; anything else
        // returns without broadcasting.
        if (!gpu.adreno || gpu.adrenoModel <= 0) {
            Log.i(TAG, "Skip GPU driver (not Snapdragon/Adreno)");
            return;
        }

        GpuDriverApi.Pick pick = GpuDriverApi.resolve(gpu.renderer, gpu.adrenoModel);
        // A null pick, missing URL array or empty array means nothing to download and ends the
        // install quietly.
        if (pick == null || pick.urls == null || pick.urls.length == 0) {
            Log.i(TAG, "Store API skipped driver for Adreno " + gpu.adrenoModel);
            return;
        }

        File baseDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, in which case
        // nothing is written.
        if (baseDir == null) {
            Log.w(TAG, "External files dir unavailable");
            return;
        }

        File driversRoot = new File(baseDir, "gpu_drivers");
        if (!driversRoot.exists() && !driversRoot.mkdirs()) {
            throw new Exception("Cannot create gpu_drivers");
        }

        // The ZIP is kept under external gpu_drivers, named by pick.fileName, while its extracted
        // copy goes to internal files/gpu_driver; config.ini refers to the ZIP path, not the
        // extracted folder.
        File zip = new File(driversRoot, pick.fileName);
        File driverRoot = new File(context.getFilesDir(), "gpu_driver");
        File configIni = new File(baseDir, "config/config.ini");
        // Skips everything, broadcasts included, when a valid ZIP, an extracted meta.json and a
        // config entry naming the ZIP already exist.
        if (isDriverReady(zip, driverRoot, configIni)) {
            Log.i(TAG, "GPU driver already installed: " + zip.getName());
            return;
        }

        broadcastPhase(context, STATUS_DOWNLOAD);
        broadcastProgress(context, 0, 0, 0, 0, STATUS_DOWNLOAD);
        Exception last = null;
        // A valid ZIP left by an earlier run is reused, so only extraction and the config edit are
        // repeated.
        boolean ready = isValidDriverZip(zip);
        if (!ready) {
            // URLs are tried in order and the loop stops at the first producing a ZIP with a .json
            // entry. For urls A and B, if A answers 404 its exception is kept in last and B is
            // tried; if B fails too, B's error is thrown.
            for (String url : pick.urls) {
                try {
                    Log.i(TAG, "Downloading " + pick.label + " from " + url);
                    downloadFile(context, url, zip);
                    if (isValidDriverZip(zip)) {
                        ready = true;
                        break;
                    }
                    // An invalid download is removed so a later run does not take it for a cached
                    // driver.
                    zip.delete();
                    last = new Exception("ZIP has no meta.json: " + url);
                } catch (Exception e) {
                    last = e;
                    Log.w(TAG, "Driver URL failed: " + url + " — " + e.getMessage());
                    if (zip.exists()) {
                        zip.delete();
                    }
                }
            }
            if (!ready) {
                throw last != null ? last : new Exception("All driver URLs failed");
            }
        }

        // Forces 100% and switches the status to installing; for a reused ZIP this follows
        // straight after the 0% broadcast.
        broadcastProgress(context, 100, zip.length(), zip.length(), 0, STATUS_INSTALL);
        // The extraction folder is wiped and recreated so no file of a previous driver stays
        // beside the new ones; mkdirs returns false if the folder still exists after the delete.
        deleteRecursive(driverRoot);
        if (!driverRoot.mkdirs()) {
            throw new Exception("Cannot create gpu_driver");
        }
        unzipDriver(zip, driverRoot);
        // The config is changed only after extraction succeeds, so a failed unzip leaves
        // config.ini as it was.
        writeDriverPath(configIni, zip.getAbsolutePath());
        Log.i(TAG, "GPU driver selected: " + pick.label + " → " + zip.getAbsolutePath());
    }

    private static boolean isDriverReady(File zip, File driverRoot, File configIni) {
        // All three must hold: a valid ZIP, a non-empty extracted meta.json, and a config.ini that
        // mentions the ZIP.
        if (!isValidDriverZip(zip)) {
            return false;
        }
        File meta = new File(driverRoot, "meta.json");
        if (!meta.isFile() || meta.length() <= 0) {
            return false;
        }
        if (!configIni.isFile()) {
            return false;
        }
        try {
            String ini = readAll(configIni);
            // Backslashes become slashes to match how writeDriverPath stores the path; a match on
            // the bare file name is accepted as well.
            String path = zip.getAbsolutePath().replace("\\", "/");
            return ini.contains(path) || ini.contains(zip.getName());
        } catch (Exception e) {
            // An unreadable config counts as not ready, which leads to a fresh install.
            return false;
        }
    }

    private static boolean isValidDriverZip(File zip) {
        // Files under 1024 bytes are rejected before opening, which also covers empty files left
        // by a failed download.
        if (zip == null || !zip.isFile() || zip.length() < 1024) {
            return false;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The first non-directory entry whose name ends in .json, in any letter case,
                // makes the archive valid; an archive ZipFile cannot open falls to the catch and
                // returns false.
                if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".json")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void downloadFile(Context ctx, String startUrl, File out) throws Exception {
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Data goes into a sibling .part file that replaces out only after the whole body is read,
        // so an interrupted transfer never leaves a truncated file under the final name.
        File part = new File(out.getAbsolutePath() + ".part");
        if (part.exists() && !part.delete()) {
            throw new Exception("Cannot clear partial driver download");
        }

        long windowStart = System.nanoTime();
        String urlStr = startUrl;
        HttpURLConnection conn = null;
        try {
            // Redirects are followed by hand, at most eight hops, so resolveUrl can check each
            // Location; 301, 302, 303, 307 and 308 are treated alike and re-requested with a plain
            // open call.
            for (int redirect = 0; redirect < 8; redirect++) {
                conn = open(urlStr, 0);
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307
                        || code == 308) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    // A redirect without a target cannot be followed and fails this URL.
                    if (loc == null || loc.isEmpty()) {
                        throw new Exception("Redirect without Location");
                    }
                    urlStr = resolveUrl(urlStr, loc);
                    continue;
                }
                // Any other non-200 code, 206 included, fails this URL so installInner moves on to
                // the next one.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + code + " for " + urlStr);
                }
                break;
            }

            // После исчерпания редиректов .part не создаётся, и переименование ниже завершится ошибкой
            if (conn != null) {
                // getContentLength is -1 when the length is unknown; percent then stays 0 and
                // total is reported as 0.
                long total = conn.getContentLength();
                long readTotal = 0;
                long windowBytes = 0;
                InputStream is = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
                FileOutputStream fos = new FileOutputStream(part, false);
                try {
                    byte[] buf = new byte[BUFFER_SIZE];
                    int n;
                    while ((n = is.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        readTotal += n;
                        windowBytes += n;
                        long now = System.nanoTime();
                        long dt = now - windowStart;
                        // Progress goes out at most once per 400 ms window. Speed is the window's
                        // bytes scaled to a second: 2,000,000 bytes over 500,000,000 ns gives
                        // 4,000,000 B/s. Percent is capped at 99, so 5 MB of 10 MB reports 50.
                        if (dt >= 400_000_000L) {
                            long speedBps = dt > 0 ? windowBytes * 1_000_000_000L / dt : 0;
                            int percent = total > 0
                                    ? (int) Math.min(99, (100L * readTotal) / total)
                                    : 0;
                            broadcastProgress(
                                    ctx, percent, readTotal, Math.max(total, 0), speedBps, STATUS_DOWNLOAD);
                            windowStart = now;
                            windowBytes = 0;
                        }
                    }
                    fos.flush();
                } finally {
                    fos.close();
                    is.close();
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The previous file is removed before the rename; failing either step aborts with the
        // .part file left behind.
        if (out.exists() && !out.delete()) {
            throw new Exception("Cannot replace driver zip");
        }
        if (!part.renameTo(out)) {
            throw new Exception("Cannot finalize driver zip");
        }
        // Only this final broadcast reports 100% for the download, after the rename.
        broadcastProgress(ctx, 100, out.length(), out.length(), 0, STATUS_DOWNLOAD);
    }

    private static HttpURLConnection open(String urlStr, long rangeStart) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Automatic redirects are off so downloadFile sees each 3xx and can validate it; connect
        // and read time out after 20 s and 30 s.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(30_000);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Accept", "*/*");
        // A Range header is added only for a positive start offset.
        if (rangeStart > 0) {
            conn.setRequestProperty("Range", "bytes=" + rangeStart + "-");
        }
        conn.connect();
        return conn;
    }

    static String resolveUrl(String baseUrl, String location) throws Exception {
        URL base = new URL(baseUrl);
        URL next = new URL(base, location);
        if ("https".equals(base.getProtocol()) && !"https".equals(next.getProtocol())) {
            throw new Exception("Redirect from HTTPS to " + next);
        }
        return next.toString();
    }

    private static void unzipDriver(File zip, File destDir) throws Exception {
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buf = new byte[BUFFER_SIZE];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry's canonical path must be the destination itself or lie under it; an
                // entry like ../x resolves outside and aborts the whole extraction. The added
                // separator stops a sibling such as gpu_driver2 from passing the prefix test.
                File outFile = new File(destDir, entry.getName());
                String canon = destDir.getCanonicalPath();
                String outCanon = outFile.getCanonicalPath();
                if (!outCanon.startsWith(canon + File.separator) && !outCanon.equals(canon)) {
                    throw new Exception("Illegal zip path: " + entry.getName());
                }
                // Directory entries are created directly; file entries create missing parents
                // first, since an archive need not list folders before their files.
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new Exception("Cannot create " + parent);
                    }
                    InputStream is = zipFile.getInputStream(entry);
                    // Existing files are overwritten, and one buffer is reused across all entries.
                    FileOutputStream fos = new FileOutputStream(outFile);
                    try {
                        int n;
                        while ((n = is.read(buf)) != -1) {
                            fos.write(buf, 0, n);
                        }
                    } finally {
                        fos.close();
                        is.close();
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

    // --- минимальная правка config.ini (не затирая остальное) ---

    private static void writeDriverPath(File configIni, String absoluteZipPath) throws Exception {
        // Three cases: a missing config file gets just the new section, a file without [GpuDriver]
        // gets it appended, and a file with it has only the two driver keys rewritten.
        File dir = configIni.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new Exception("Cannot create config dir");
        }

        String path = absoluteZipPath.replace('\\', '/');
        String section =
                "[GpuDriver]\n"
                        + "driver_path\\default=false\n"
                        + "driver_path=" + path + "\n";

        if (!configIni.isFile()) {
            FileOutputStream fos = new FileOutputStream(configIni, false);
            try {
                fos.write(section.getBytes("UTF-8"));
            } finally {
                fos.close();
            }
            return;
        }

        String text = readAll(configIni);
        // The line ending is detected once and reused, so appended lines match a CRLF file.
        String nl = text.contains("\r\n") ? "\r\n" : "\n";
        // The section header is matched case-insensitively anywhere in the text.
        int sectionIdx = indexOfIgnoreCase(text, "[GpuDriver]");
        if (sectionIdx < 0) {
            // Makes the appended section start on its own line, with a blank line before it.
            if (!text.endsWith("\n")) {
                text += nl;
            }
            text += nl + section.replace("\n", nl);
            writeAll(configIni, text);
            return;
        }

        // The body runs up to the newline before the next header. For a section holding x=1
        // followed by [Other], body is the header and the x=1 line without its newline, and after
        // starts with the newline and [Other], so joining the three parts keeps the layout.
        int nextSection = text.indexOf("\n[", sectionIdx + 1);
        String before = text.substring(0, sectionIdx);
        String body = nextSection >= 0
                ? text.substring(sectionIdx, nextSection)
                : text.substring(sectionIdx);
        String after = nextSection >= 0 ? text.substring(nextSection) : "";

        // driver_path\default is handled first; its text never contains driver_path= as a
        // substring, so the second call cannot land on it.
        body = replaceIniKey(body, "driver_path\\default", "false");
        body = replaceIniKey(body, "driver_path", path);
        // With no driver_path= line left after the replacements, both keys are appended at the
        // section's end.
        if (!body.contains("driver_path=")) {
            if (!body.endsWith("\n")) {
                body += nl;
            }
            body += "driver_path\\default=false" + nl
                    + "driver_path=" + path + nl;
        }

        writeAll(configIni, before + body + after);
    }

    private static String replaceIniKey(String body, String key, String value) {
        // Finds the first key= or key = with one space, case-insensitively, and replaces
        // everything from there to the next newline with key=value; a key that is not found leaves
        // body unchanged.
        int idx = indexOfIgnoreCase(body, key + "=");
        if (idx < 0) {
            idx = indexOfIgnoreCase(body, key + " =");
        }
        if (idx < 0) {
            return body;
        }
        int lineEnd = body.indexOf('\n', idx);
        // Without a newline after the key, the line runs to the end of the body.
        if (lineEnd < 0) {
            lineEnd = body.length();
        }
        return body.substring(0, idx) + key + "=" + value + body.substring(lineEnd);
    }

    private static int indexOfIgnoreCase(String text, String key) {
        // Both strings are lowercased, so the result is the first case-insensitive match, or -1.
        String lt = text.toLowerCase();
        return lt.indexOf(key.toLowerCase());
    }

    private static String readAll(File f) throws Exception {
        // Reads the file's reported length, stopping early at end of stream, and decodes the bytes
        // as UTF-8.
        int len = (int) f.length();
        byte[] data = new byte[len];
        FileInputStream fis = new FileInputStream(f);
        try {
            int pos = 0;
            while (pos < len) {
                int n = fis.read(data, pos, len - pos);
                if (n < 0) {
                    break;
                }
                pos += n;
            }
        } finally {
            fis.close();
        }
        return new String(data, "UTF-8");
    }

    private static void writeAll(File f, String text) throws Exception {
        // Truncates the file and writes the whole text as UTF-8.
        FileOutputStream fos = new FileOutputStream(f, false);
        try {
            fos.write(text.getBytes("UTF-8"));
        } finally {
            fos.close();
        }
    }

    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        // Children go before their parent because a directory must be empty to delete; listFiles
        // is null for plain files, and delete failures are ignored.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteRecursive(k);
            }
        }
        f.delete();
    }

    private static void broadcastPhase(Context ctx, String status) {
        Intent i = new Intent("org.galsatia.yuzu_emu.bootstrap.ACTION_PHASE");
        // setPackage limits delivery to receivers inside this app.
        i.setPackage(ctx.getPackageName());
        i.putExtra("phase", PHASE_GPU_DRIVER);
        i.putExtra("status", status);
        ctx.sendBroadcast(i);
    }

    private static void broadcastProgress(
            Context ctx, int percent, long currentBytes, long totalBytes, long speedBps,
            String status) {
        // Carries percent, bytes so far, total bytes (0 when unknown), speed in bytes per second
        // and the status text.
        Intent i = new Intent("org.galsatia.yuzu_emu.bootstrap.ACTION_PROGRESS");
        i.setPackage(ctx.getPackageName());
        i.putExtra("phase", PHASE_GPU_DRIVER);
        i.putExtra("percent", percent);
        i.putExtra("downloaded", currentBytes);
        i.putExtra("total", totalBytes);
        i.putExtra("speed_bps", speedBps);
        i.putExtra("status", status);
        ctx.sendBroadcast(i);
    }

    /** Плашка перезапуска поверх текущей Activity. */
    private static final class ShowRestartUi implements Runnable {
        private final Activity activity;

        ShowRestartUi(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // A finishing Activity gets no overlay.
            if (activity.isFinishing()) {
                return;
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Without a content view there is nowhere to place the prompt, so the app restarts at
            // once.
            if (content == null) {
                relaunchMainInFreshProcess(activity);
                return;
            }
            // The tag marks an overlay already shown, so repeated calls do not stack a second one.
            if (content.findViewWithTag("eden_restart_prompt") != null) {
                return;
            }
            // The first-launch flag is cleared as soon as the prompt appears, not only on restart.
            skipEdenFirstLaunchWizard(activity);
            FrameLayout overlay = new FrameLayout(activity);
            overlay.setTag("eden_restart_prompt");
            // A clickable full-screen overlay consumes touches, so the views beneath cannot be
            // used while the prompt is shown.
            overlay.setClickable(true);
            // Colours are ARGB; the CC alpha lets the Activity show through, dimmed.
            overlay.setBackgroundColor(0xCC140814);
            FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(overlayLp);

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            int padH = dp(activity, 28);
            int padV = dp(activity, 20);
            card.setPadding(padH, padV, padH, padV);
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(0xFF22151C);
            cardBg.setCornerRadius(dp(activity, 20));
            card.setBackground(cardBg);
            card.setElevation(dp(activity, 8));
            FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            int margin = dp(activity, 24);
            cardLp.setMargins(margin, margin, margin, margin);
            card.setLayoutParams(cardLp);

            LinearLayout textCol = new LinearLayout(activity);
            textCol.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textLp.rightMargin = dp(activity, 16);
            textCol.setLayoutParams(textLp);

            TextView title = new TextView(activity);
            title.setText("Настройка эмулятора завершена");
            title.setTextColor(0xFFFFD8E6);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setGravity(Gravity.START);
            title.setSingleLine(true);
            title.setHorizontallyScrolling(false);
            textCol.addView(title);

            TextView hint = new TextView(activity);
            hint.setText("Для применения всех параметров требуется перезапустить приложение");
            hint.setTextColor(0xFFE8C4D2);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            hint.setGravity(Gravity.START);
            hint.setSingleLine(true);
            hint.setHorizontallyScrolling(false);
            LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            hintLp.topMargin = dp(activity, 8);
            hint.setLayoutParams(hintLp);
            textCol.addView(hint);
            card.addView(textCol);

            TextView restartBtn = new TextView(activity);
            restartBtn.setText("Перезапустить");
            restartBtn.setTextColor(0xFF3A1020);
            restartBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            restartBtn.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            restartBtn.setGravity(Gravity.CENTER);
            restartBtn.setPadding(
                    dp(activity, 16),
                    dp(activity, 8),
                    dp(activity, 16),
                    dp(activity, 8));
            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setColor(0xFFF5A3C0);
            btnBg.setCornerRadius(dp(activity, 18));
            restartBtn.setBackground(btnBg);
            restartBtn.setClickable(true);
            restartBtn.setFocusable(true);
            // The listener keeps the Activity so the relaunch can start from it.
            restartBtn.setOnClickListener(new RestartClick(activity));
            card.addView(restartBtn);

            overlay.addView(card);
            content.addView(overlay);
        }
    }

    private static final class RestartClick implements View.OnClickListener {
        private final Activity activity;

        RestartClick(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Disabling the button stops a second tap from starting another relaunch before the
            // process is killed.
            v.setEnabled(false);
            relaunchMainInFreshProcess(activity);
        }
    }

    private static final class OpenMainUi implements Runnable {
        private final Context context;

        OpenMainUi(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // From an Activity, MainActivity starts without NEW_TASK and the caller finishes
                // so it is not left behind; a finishing Activity does nothing.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.startActivity(mainActivityIntent(context, true));
                    activity.finish();
                    return;
                }
                // Other contexts need NEW_TASK, which mainActivityIntent adds when passed false.
                context.startActivity(mainActivityIntent(context, false));
            } catch (Throwable t) {
                // Failures are only logged.
                Log.w(TAG, "open MainActivity failed: " + t.getMessage());
            }
        }
    }
}
