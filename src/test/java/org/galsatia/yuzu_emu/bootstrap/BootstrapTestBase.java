/*
 * Shared Robolectric setup for the bootstrap tests. Before each test it creates temporary games
 * and drivers folders, starts the local server over them and registers itself as the bridge
 * listener. After each test it unregisters, stops both servers and clears the renderer property.
 * As listener it records progress and phase intents, the completion flag and the last error for
 * assertions, and its helpers build the service, wait for it to stop, set fixed resolver answers,
 * run a redirecting HTTPS endpoint and write test files.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The stand-in server on two temp folders, the device online, and the bridge's events recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpu.class)
public abstract class BootstrapTestBase implements BootstrapUiBridge.Listener {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected File games;
    protected File drivers;
    protected StandInServer server;
    protected HttpsServer secure;
    /** The requests that the HTTPS server has redirected. */
    protected final List<String> redirected = new ArrayList<>();
    /**
     * Progress and phase intents in delivery order; both kinds share this list.
     */
    protected final List<Intent> events = new ArrayList<>();
    protected boolean complete;
    protected String error;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        games = tmp.newFolder("games");
        drivers = tmp.newFolder("drivers");
        server = BootstrapRun.serve(app, games, drivers);
        BootstrapUiBridge.setListener(this);
    }

    @After
    public void stopServer() {
        BootstrapUiBridge.setListener(null);
        server.stop();
        if (secure != null) {
            secure.stop(0);
        }
        System.clearProperty("gpu.renderer");
    }

    protected ServiceController<GameDownloadService> startService() {
        return Robolectric.buildService(GameDownloadService.class).create().startCommand(0, 1);
    }

    /** Idles the main looper until the service has stopped itself and its last events are handed on. */
    protected static void awaitStop(ServiceController<GameDownloadService> service) throws Exception {
        // Up to 1500 rounds of 20 ms, about 30 s; the sleep gives other threads time between
        // idles.
        for (int i = 0; i < 1500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs anything posted just before the stop, such as the completion or error
        // event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the resolver setting at /fixed, which answers every request with code and body. */
    protected void answer(int code, String body) {
        // HttpServer rejects a second context on the same path, so a test can call this only once.
        server.http.createContext("/fixed", ex -> {
            byte[] bytes = body.getBytes("UTF-8");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        System.setProperty("gpu.driver.endpoint", server.url("/fixed"));
    }

    /** An HTTPS server on 127.0.0.1, trusted by this JVM, that redirects each request to the same path under to. */
    protected String secureRedirect(String to) throws Exception {
        char[] password = "password".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The one key store supplies both the server's key and the trust material, so
        // HttpsURLConnection accepts the self-signed certificate.
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Process-wide default: every later HttpsURLConnection in this JVM uses this context, not
        // only this test's.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port, which is read back below for the returned base
        // URL.
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", ex -> {
            redirected.add(ex.getRequestURI().getPath());
            // Keeps path and query, so a request for /a?b goes to to + "/a?b"; -1 sends the 302
            // with no body.
            ex.getResponseHeaders().set("Location", to + ex.getRequestURI());
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        secure.start();
        return "https://127.0.0.1:" + secure.getAddress().getPort();
    }

    protected static byte[] randomFile(File file, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so equal sizes always give equal bytes and a rerun reproduces the
        // same file.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return data;
    }

    /** A driver zip of at least 1 KiB: valid when its entry is a .json. */
    protected static void driverZip(File file, String entry) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Level 0 stores the 2048 zero bytes uncompressed, keeping the zip above 1 KiB.
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(new byte[2048]);
        }
    }

    protected static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    @Override
    public void onProgress(Intent intent) {
        events.add(intent);
    }

    @Override
    public void onPhase(Intent intent) {
        events.add(intent);
    }

    @Override
    public void onComplete() {
        complete = true;
    }

    @Override
    public void onError(String message) {
        error = message;
    }
}
