/*
 * Stand-in for the two servers that the bootstrap talks to and that can't be had here: the game file
 * host (manifest, files and public links) and the GPU driver resolver. It serves a games folder and a
 * drivers folder on 127.0.0.1 and a free port, and picks drivers with the project's own GpuDriverCatalog.
 */
package org.galsatia.yuzu_emu.bootstrap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer implements HttpHandler {
    /** Open so that a test can put a context of its own in front of a path. */
    public final HttpServer http;
    private final File games;
    private final File drivers;

    public StandInServer(File games, File drivers) throws IOException {
        this.games = games;
        this.drivers = drivers;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (path.equals("/manifest")) {
                sendJson(ex, manifest());
            } else if (path.startsWith("/files/")) {
                sendFile(ex, new File(games, name));
            } else if (path.startsWith("/drivers/")) {
                sendFile(ex, new File(drivers, name));
            } else if (path.startsWith("/link/")) {
                String query = ex.getRequestURI().getRawQuery();
                ex.getResponseHeaders().set("Location", "/files/" + name + (query == null ? "" : "?" + query));
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/api/get-drivers")) {
                sendJson(ex, resolve(ex.getRequestURI().getQuery()));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private JSONObject manifest() throws Exception {
        File[] list = games.listFiles(File::isFile);
        Arrays.sort(list);
        JSONArray files = new JSONArray();
        for (File f : list) {
            files.put(new JSONObject().put("NAME", f.getName()).put("URL", url("/files/" + f.getName()))
                    .put("SIZE", f.length()));
        }
        return new JSONObject().put("files", files);
    }

    private JSONObject resolve(String query) throws Exception {
        int adreno = 0;
        for (String part : (query == null ? "" : query).split("&")) {
            if (part.startsWith("adreno=")) {
                adreno = Integer.parseInt(part.substring(7));
            }
        }
        GpuDriverCatalog.Pick pick = GpuDriverCatalog.resolve(adreno);
        JSONArray fallbacks = new JSONArray();
        boolean any = false;
        for (String u : pick == null ? new String[0] : pick.urls) {
            String file = u.substring(u.lastIndexOf('/') + 1);
            any |= new File(drivers, file).isFile();
            fallbacks.put(new JSONObject().put("url", url("/drivers/" + file)));
        }
        if (!any) {
            return new JSONObject().put("ok", true).put("action", "skip").put("reason", "no driver for " + adreno);
        }
        JSONObject pkg = new JSONObject().put("url", fallbacks.getJSONObject(0).getString("url"))
                .put("file", pick.fileName).put("label", pick.label).put("source", "stand-in");
        return new JSONObject().put("ok", true).put("action", "install").put("package", pkg)
                .put("fallbacks", fallbacks);
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the open-ended form bytes=N- is read here. A closed range such as bytes=0-99 or a
        // suffix range such as bytes=-500 is ignored, and the whole file comes back with 200,
        // whereas an HTTP server that supports ranges answers those with 206 and only the bytes
        // asked for.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        long length = file.length() - from;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        // Content-Length is set by hand for HEAD, where the server would otherwise send none.
        ex.getResponseHeaders().set("Content-Length", Long.toString(length));
        ex.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : length);
        if (head) {
            return;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }
}
