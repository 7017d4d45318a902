/*
 * Queries a remote resolver for the GPU driver to install and turns its JSON reply into a Pick.
 * resolve wraps resolveInner so any failure becomes null; resolveInner builds the query, getJson
 * follows up to eight redirects by hand and returns a body only on HTTP 200, and readLimited caps
 * the body size. The reply must have ok true, action install and a non-blank package url,
 * otherwise null is returned.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the driver resolver endpoint for a GPU driver package:
 * {@code GET <endpoint>?prefer=auto&gpu=<model>&adreno=<chip>}, and takes
 * {@code package.url} followed by the urls of its {@code fallbacks}.
 */
public final class GpuDriverApi {
    private static final String TAG = "GpuDriverApi";

    /**
     * Default endpoint; the gpu.driver.endpoint system property replaces it when set.
     */
    private static final String ENDPOINT = "https://drivers.example/api/get-drivers";

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /** Connect and read timeout for resolver requests. */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Upper bound in bytes for a resolver reply, enforced by readLimited.
     */
    private static final int MAX_BODY = 256 * 1024;

    /**
     * Longer GPU model strings are cut to this many characters before encoding.
     */
    private static final int MAX_GPU_LEN = 256;

    private GpuDriverApi() {
    }

    /** One resolved driver: ordered download urls (first = primary, rest are mirror fallbacks). */
    public static final class Pick {
        public final String label;
        public final String fileName;
        public final String[] urls;

        Pick(String label, String fileName, String[] urls) {
            this.label = label;
            this.fileName = fileName;
            this.urls = urls;
        }
    }

    /**
     * Resolve the driver to install for this device, or null if the resolver has
     * nothing (network down, action skip, or any error). Never throws.
     */
    public static Pick resolve(String gpuModel, int adrenoId) {
        try {
            return resolveInner(gpuModel, adrenoId);
        } catch (Throwable t) {
            Log.w(TAG, "Resolver skipped: " + t.getMessage());
            return null;
        }
    }

    private static Pick resolveInner(String gpuModel, int adrenoId) throws Exception {
        String gpu = gpuModel == null ? "" : gpuModel.trim();
        if (gpu.length() > MAX_GPU_LEN) {
            gpu = gpu.substring(0, MAX_GPU_LEN);
        }
        StringBuilder sb = new StringBuilder(System.getProperty("gpu.driver.endpoint", ENDPOINT));
        sb.append("?prefer=auto");
        if (gpu.length() > 0) {
            // URLEncoder encodes spaces as '+', so they are rewritten to %20; e.g. Adreno (TM) 740
            // becomes Adreno%20%28TM%29%20740.
            sb.append("&gpu=").append(URLEncoder.encode(gpu, "UTF-8").replace("+", "%20"));
        }
        // A zero or negative chip id is left out of the query.
        if (adrenoId > 0) {
            sb.append("&adreno=").append(adrenoId);
        }

        String body = getJson(sb.toString());
        // getJson gives null for a redirect without Location, a non-200 status or too many hops.
        if (body == null || body.length() == 0) {
            return null;
        }

        JSONObject root = new JSONObject(body);
        if (!root.optBoolean("ok", false)) {
            Log.i(TAG, "ok=false reason=" + root.optString("reason", ""));
            return null;
        }
        if (!"install".equals(root.optString("action", ""))) {
            Log.i(TAG, "action=" + root.optString("action", "skip") + " reason="
                + root.optString("reason", ""));
            return null;
        }
        JSONObject pkg = root.optJSONObject("package");
        if (pkg == null) {
            return null;
        }
        String primary = pkg.optString("url", "").trim();
        if (primary.length() == 0) {
            return null;
        }

        // The file name from the reply is reduced to its last path segment before use.
        String fileName = sanitizeFileName(pkg.optString("file", "gpu_driver.zip"));
        String label = pkg.optString("label", "GPU driver");
        if (label.length() == 0) {
            label = "GPU driver";
        }

        // Primary first, then the resolver's mirror fallbacks (deduped against the primary).
        List<String> urls = new ArrayList<>();
        urls.add(primary);
        // fallbacks is read from the root object, not from package; entries that are not objects,
        // have no url, or repeat the primary are skipped, but repeats among fallbacks are kept.
        JSONArray fallbacks = root.optJSONArray("fallbacks");
        if (fallbacks != null) {
            for (int i = 0; i < fallbacks.length(); i++) {
                JSONObject fb = fallbacks.optJSONObject(i);
                if (fb == null) {
                    continue;
                }
                String fbUrl = fb.optString("url", "").trim();
                if (fbUrl.length() > 0 && !fbUrl.equals(primary)) {
                    urls.add(fbUrl);
                }
            }
        }

        Log.i(TAG, "install " + label + " source=" + pkg.optString("source", "")
            + " file=" + fileName + " urls=" + urls.size());
        return new Pick(label, fileName, urls.toArray(new String[0]));
    }

    /**
     * Keeps only the text after the last / or \; an empty result or one containing .. falls back
     * to gpu_driver.zip, e.g. drivers/../a.zip gives a.zip but ..zip gives the default.
     */
    private static String sanitizeFileName(String raw) {
        if (raw == null) {
            return "gpu_driver.zip";
        }
        String name = raw.trim();
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        if (name.length() == 0 || name.contains("..")) {
            return "gpu_driver.zip";
        }
        return name;
    }

    private static String getJson(String startUrl) throws Exception {
        String current = startUrl;
        for (int hop = 0; hop < 8; hop++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(current).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestProperty("User-Agent", USER_AGENT);
                conn.setRequestProperty("Accept", "application/json");
                conn.connect();
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                    String location = conn.getHeaderField("Location");
                    // Closed and nulled here so the finally block does not disconnect it a second
                    // time.
                    conn.disconnect();
                    conn = null;
                    if (location == null || location.length() == 0) {
                        return null;
                    }
                    // The next hop's URL comes from GpuDriverBootstrap.resolveUrl given the
                    // current URL and the Location value.
                    current = GpuDriverBootstrap.resolveUrl(current, location);
                    continue;
                }
                // Any 4xx or 5xx, including 429, is logged and gives null.
                if (code == 429 || code >= 400) {
                    Log.w(TAG, "HTTP " + code);
                    return null;
                }
                // Other 2xx codes such as 204, and 3xx codes outside the redirect set, give null
                // without logging.
                if (code != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                try {
                    return readLimited(in);
                } finally {
                    in.close();
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // Reached after eight redirects without a final answer.
        return null;
    }

    /**
     * Throws once the running total passes MAX_BODY, which resolve turns into null.
     */
    private static String readLimited(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int total = 0;
        int n;
        while ((n = in.read(chunk)) != -1) {
            total += n;
            if (total > MAX_BODY) {
                throw new Exception("resolver body too large");
            }
            buf.write(chunk, 0, n);
        }
        return buf.toString("UTF-8");
    }
}
