/*
 * Finds what to download for the game bootstrap: fetch() requests the configured entry URL without
 * following redirects and, depending on the answer, either parses a JSON manifest listing files or
 * treats the URL as one direct file. A redirect or a binary content type sends the flow to
 * resolveDirectDownloadUrl, which walks up to ten HEAD hops to learn the final URL, file name and
 * size. Both paths end as a list of BootstrapDownloadItem. A static initializer installs an
 * accept-all CookieManager when no default cookie handler exists, so cookies set on one hop are
 * sent on the following ones.
 */
package org.galsatia.yuzu_emu.bootstrap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameManifestFetcher {
    /**
     * Cap in bytes for the manifest body read by readUtf8Body; looksLikeJson marks one byte past
     * it so its peek can be reset.
     */
    private static final int MAX_BODY_BYTES = 64 * 1024;

    static {
        // Only installs a handler when none is set, so a process-wide handler configured elsewhere
        // is kept.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    private static final String REFERER = "";
    private static final String YANDEX_DISK_REFERER = "";

    private static final String DEFAULT_DIRECT_FILE_NAME = "game.zip";

    private GameManifestFetcher() {
    }

    /**
     * Throws on a redirect without Location, on a status that is neither a redirect nor 2xx, on a
     * malformed or empty JSON manifest, or on an oversize body; the finally block disconnects the
     * connection in every case.
     */
    public static List<BootstrapDownloadItem> fetch() throws Exception {
        String entryUrl = BootstrapConstants.getDownloadUrl();
        HttpURLConnection connection = null;
        try {
            connection = openManifestConnection(entryUrl);
            int code = connection.getResponseCode();
            // The connection does not follow redirects, so the target is resolved against the
            // entry URL and probed as a direct file; e.g. a 302 to /files/a.zip becomes one item
            // for that absolute URL.
            if (isRedirect(code)) {
                String location = connection.getHeaderField("Location");
                if (location == null || location.isEmpty()) {
                    throw new Exception("Manifest HTTP " + code + " without Location");
                }
                return singletonFromDirectUrl(resolveLocation(entryUrl, location));
            }
            if (code < 200 || code >= 300) {
                throw new Exception("Manifest HTTP " + code);
            }

            String contentType = connection.getContentType();
            // A binary type means the entry URL itself is the file, and the body is never read.
            if (isBinaryContentType(contentType)) {
                return singletonFromDirectUrl(connection.getURL().toString());
            }

            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            // Sniffing comes first so a JSON body served with a text or missing content type is
            // still parsed; the stream is reset, so readUtf8Body sees the whole body.
            if (looksLikeJson(in)) {
                return parseJsonManifest(readUtf8Body(in));
            }
            // A declared JSON type is parsed even when the first non-blank byte is not '{',
            // leaving the parser to decide and throw if the body is not a JSON object.
            if (contentType != null && contentType.toLowerCase(Locale.US).contains("json")) {
                return parseJsonManifest(readUtf8Body(in));
            }
            // Anything else, such as an HTML page, is treated as the file itself at the
            // connection's URL.
            return singletonFromDirectUrl(connection.getURL().toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Covers 301, 302, 303, 307 and 308; 307 and 308 have no HttpURLConnection constant.
     */
    private static boolean isRedirect(int code) {
        return code == HttpURLConnection.HTTP_MOVED_PERM
            || code == HttpURLConnection.HTTP_MOVED_TEMP
            || code == HttpURLConnection.HTTP_SEE_OTHER
            || code == 307
            || code == 308;
    }

    /**
     * Substring match: application/octet-stream, application/zip and any application/x-* type such
     * as application/x-rar-compressed count as binary, while text/html or a null type do not.
     */
    private static boolean isBinaryContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String lower = contentType.toLowerCase(Locale.US);
        return lower.contains("octet-stream")
            || lower.contains("/zip")
            || lower.contains("application/x-");
    }

    /**
     * Matches by substring on the whole string passed in, which callers give as a full URL, so the
     * host names may appear anywhere in it.
     */
    private static boolean isYandexDownloadHost(String host) {
        return host != null
            && (host.contains(ProtectedStrings.diskYandexHost()) || host.contains("storage.yandex.net"));
    }

    /**
     * Skips leading whitespace and reports whether the first other byte is '{'; an empty body
     * gives -1 and false. The mark limit keeps reset valid for up to MAX_BODY_BYTES + 1 bytes of
     * leading whitespace.
     */
    private static boolean looksLikeJson(BufferedInputStream in) throws Exception {
        in.mark(MAX_BODY_BYTES + 1);
        int b;
        do {
            b = in.read();
        } while (b != -1 && Character.isWhitespace(b));
        in.reset();
        return b == '{';
    }

    private static List<BootstrapDownloadItem> singletonFromDirectUrl(String url) throws Exception {
        ResolvedDirectDownload resolved = resolveDirectDownloadUrl(url);
        return Collections.singletonList(
            new BootstrapDownloadItem(resolved.fileName, resolved.url, resolved.size));
    }

    /**
     * Follows redirects by hand with HEAD probes, at most ten hops, switching the Referer once a
     * hop lands on a Yandex download host. The first non-redirect answer below 400 gives the URL,
     * a file name taken from that URL and its Content-Length, or 0 when unknown. A 4xx or 5xx, or
     * running out of hops, falls back to the start URL with game.zip and size 0.
     */
    private static ResolvedDirectDownload resolveDirectDownloadUrl(String startUrl) throws Exception {
        String currentUrl = startUrl;
        String referer = ProtectedStrings.downloadReferer();
        for (int hop = 0; hop < 10; hop++) {
            HttpURLConnection connection = openProbeConnection(currentUrl, referer);
            try {
                int code = connection.getResponseCode();
                if (isRedirect(code)) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty()) {
                        throw new Exception("Redirect without Location (HTTP " + code + ")");
                    }
                    currentUrl = resolveLocation(currentUrl, location);
                    if (isYandexDownloadHost(currentUrl)) {
                        referer = ProtectedStrings.yandexReferer();
                    }
                    continue;
                }
                // 3xx codes outside the redirect set, e.g. 304, are accepted as a final answer
                // too.
                if (code >= 200 && code < 400) {
                    long size = connection.getContentLengthLong();
                    String fileName = normalizeDirectFileName(fileNameFromUrl(currentUrl));
                    return new ResolvedDirectDownload(currentUrl, fileName,
                        size > 0 ? size : 0L);
                }
                break;
            } finally {
                // Runs before continue or return takes effect, so each hop closes its own
                // connection.
                connection.disconnect();
            }
        }
        return new ResolvedDirectDownload(startUrl, DEFAULT_DIRECT_FILE_NAME, 0L);
    }

    /**
     * Script or controller names from a download endpoint become game.zip, and a .nsp name keeps
     * its stem with .zip; e.g. Title.NSP becomes Title.zip and download.php becomes game.zip.
     */
    private static String normalizeDirectFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return DEFAULT_DIRECT_FILE_NAME;
        }
        String lower = fileName.toLowerCase(Locale.US);
        if (lower.endsWith(".php") || lower.contains("controller")) {
            return DEFAULT_DIRECT_FILE_NAME;
        }
        if (lower.endsWith(".nsp")) {
            return fileName.substring(0, fileName.length() - 4) + ".zip";
        }
        return fileName;
    }

    private static final class ResolvedDirectDownload {
        final String url;
        final String fileName;
        final long size;

        ResolvedDirectDownload(String url, String fileName, long size) {
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }
    }

    private static List<BootstrapDownloadItem> parseJsonManifest(String body) throws Exception {
        // Expects an object whose files array holds objects with NAME, URL and SIZE keys; a
        // missing key or wrong type throws from the JSON library, so one bad entry fails the whole
        // manifest.
        JSONObject json = new JSONObject(body.trim());
        JSONArray files = json.getJSONArray("files");
        List<BootstrapDownloadItem> items = new ArrayList<>(files.length());
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String name = file.getString("NAME");
            String url = file.getString("URL");
            long size = file.getLong("SIZE");
            items.add(new BootstrapDownloadItem(name, url, size));
        }
        if (items.isEmpty()) {
            throw new Exception("Manifest contains no files");
        }
        return items;
    }

    /**
     * A filename query parameter wins over the path, with the key matched case-insensitively and
     * the value URL-decoded; e.g. /get?id=5&filename=My%20Game.zip gives My Game.zip, while
     * /d/pack.zip gives pack.zip. A parse error or a path ending in a slash yields game.zip.
     */
    private static String fileNameFromUrl(String url) {
        try {
            URI uri = new URI(url);
            String query = uri.getRawQuery();
            if (query != null) {
                for (String part : query.split("&")) {
                    int eq = part.indexOf('=');
                    // Skips parameters with no '=' or with an empty key.
                    if (eq <= 0) {
                        continue;
                    }
                    String key = part.substring(0, eq);
                    if ("filename".equalsIgnoreCase(key)) {
                        String value = part.substring(eq + 1);
                        String decoded = URLDecoder.decode(value, "UTF-8");
                        if (decoded != null && !decoded.isEmpty()) {
                            return decoded;
                        }
                    }
                }
            }
            String path = uri.getPath();
            if (path != null) {
                int slash = path.lastIndexOf('/');
                if (slash >= 0) {
                    path = path.substring(slash + 1);
                }
                if (!path.isEmpty()) {
                    return path;
                }
            }
        } catch (Exception ignored) {
        }
        return DEFAULT_DIRECT_FILE_NAME;
    }

    private static String resolveLocation(String currentUrl, String location) throws Exception {
        // Absolute http and https locations are used as is; anything else, including //host/path
        // or ../x, is resolved against the current URL.
        if (location.startsWith("http://") || location.startsWith("https://")) {
            return location;
        }
        URL base = new URL(currentUrl);
        return new URL(base, location).toString();
    }

    private static HttpURLConnection openManifestConnection(String entryUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(entryUrl).openConnection();
        // fetch handles the redirect itself so a redirect to a file is probed instead of
        // downloaded here.
        connection.setInstanceFollowRedirects(false);
        applyManifestHeaders(connection);
        connection.connect();
        return connection;
    }

    private static HttpURLConnection openProbeConnection(String url, String referer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        // HEAD learns the status, final URL and length without downloading the file body.
        connection.setRequestMethod("HEAD");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", ProtectedStrings.userAgent());
        connection.setRequestProperty("Referer", referer);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7");
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        // Replaces the Referer set above for Yandex hosts, including a start URL that already is
        // one.
        if (isYandexDownloadHost(url)) {
            connection.setRequestProperty("Referer", ProtectedStrings.yandexReferer());
        }
        connection.connect();
        return connection;
    }

    private static void applyManifestHeaders(HttpURLConnection connection) {
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", ProtectedStrings.userAgent());
        connection.setRequestProperty("Referer", ProtectedStrings.downloadReferer());
        connection.setRequestProperty("Accept", "application/json, */*");
        connection.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7");
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
    }

    /**
     * Counts bytes before writing, so a body over 64 KiB throws instead of being cut short; an
     * empty body returns an empty string, which the JSON parser then rejects.
     */
    private static String readUtf8Body(InputStream in) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        int total = 0;
        while ((n = bis.read(buffer)) != -1) {
            total += n;
            if (total > MAX_BODY_BYTES) {
                throw new Exception("Manifest response too large");
            }
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
