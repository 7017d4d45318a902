/*
 * Runs GameDownloadService under Robolectric against the local test server and checks five cases:
 * a file already complete on the device is skipped, a 403 is recovered from by fetching the
 * manifest again, the fourth 403 ends the run, a lost network pauses the transfer and it resumes
 * with a Range request, and destroying the service cancels it. Several tests register a context
 * ahead of the server's catch-all so they can count or break requests, then pass the exchange to
 * server.handle for normal serving. Outcomes are read from the base class's complete flag, its
 * error text and the recorded event intents.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class GameDownloadServiceTest extends BootstrapTestBase {
    /**
     * The place where the test expects the service to store a game, under the games folder of the
     * app's external files dir; gameFile("") is that folder itself.
     */
    private File gameFile(String name) {
        return new File(app.getExternalFilesDir(null), "games/" + name);
    }

    /** Answers 403 to the first {@code forbidden} requests for /files/, then serves them. */
    private AtomicInteger forbidFiles(int forbidden, AtomicInteger manifests) {
        // The counter is raised before the comparison, so with forbidden = 1 the first /files/
        // request gets the 403 and the second is served. The counter is returned so a test can
        // check the total number of file requests.
        AtomicInteger count = new AtomicInteger();
        server.http.createContext("/files/", ex -> {
            if (count.incrementAndGet() <= forbidden) {
                ex.sendResponseHeaders(403, -1);
                ex.close();
            } else {
                server.handle(ex);
            }
        });
        // Counts every manifest fetch, including the first one at the start of the run.
        server.http.createContext("/manifest", ex -> {
            manifests.incrementAndGet();
            server.handle(ex);
        });
        return count;
    }

    @Test
    public void completeFileIsSkippedAndCountedInThePercent() throws Exception {
        // The local a.nsp gets the same 60,000 bytes the server has, so it counts as complete and
        // only b.zip (40,000 bytes) should be fetched.
        byte[] done = randomFile(new File(games, "a.nsp"), 60_000);
        randomFile(new File(games, "b.zip"), 40_000);
        Files.createDirectories(gameFile("").toPath());
        Files.write(gameFile("a.nsp").toPath(), done);
        // The handler runs on the server's executor threads while the test thread reads the list,
        // so a thread-safe list is used.
        List<String> requested = new CopyOnWriteArrayList<>();
        server.http.createContext("/files/", ex -> {
            requested.add(ex.getRequestURI().getPath());
            server.handle(ex);
        });

        awaitStop(startService());

        assertTrue(complete);
        assertEquals(List.of("/files/b.zip"), requested);
        // The download is expected to be stored under the .nsp name, and its .url file is expected
        // to be gone once it is complete.
        assertEquals(40_000, gameFile("b.nsp").length());
        assertFalse(gameFile("b.zip.url").exists());
        int firstPercent = -1;
        for (Intent e : events) {
            // The first phase-1 event that names a file is treated as the first progress report;
            // 60,000 of the 100,000 bytes are already done, so it should be at least 60%.
            if (e.getIntExtra("phase", 0) == 1 && e.hasExtra("file_name")) {
                firstPercent = e.getIntExtra("percent", -1);
                break;
            }
        }
        assertTrue("first download percent " + firstPercent, firstPercent >= 60);
    }

    @Test
    public void forbiddenLinkIsRefreshedFromANewManifest() throws Exception {
        randomFile(new File(games, "a.zip"), 5_000);
        AtomicInteger manifests = new AtomicInteger();
        // One 403 is expected to cost one extra manifest fetch: the first fetch plus the refresh
        // makes 2.
        forbidFiles(1, manifests);
        awaitStop(startService());
        assertTrue(error, complete);
        assertEquals(2, manifests.get());
        assertEquals(5_000, gameFile("a.nsp").length());
    }

    @Test
    public void fourthForbiddenEndsTheRun() throws Exception {
        randomFile(new File(games, "a.zip"), 5_000);
        AtomicInteger manifests = new AtomicInteger();
        // Every file request would get a 403. The run should stop at the fourth, after four file
        // requests and four manifests (the first fetch plus three refreshes).
        AtomicInteger requests = forbidFiles(10, manifests);
        awaitStop(startService());
        assertEquals("HTTP 403 for a.nsp (download link expired or blocked)", error);
        assertEquals(4, requests.get());
        assertEquals(4, manifests.get());
    }

    @Test
    public void lostNetworkPausesTheDownloadUntilItReturns() throws Exception {
        byte[] data = randomFile(new File(games, "a.zip"), 2_000_000);
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch drop = new CountDownLatch(1);
        List<String> ranges = new CopyOnWriteArrayList<>();
        // The first request promises all 2,000,000 bytes but sends only 1,000,000 and then waits.
        // Any later request is served normally, so it is the resumed one.
        server.http.createContext("/files/", ex -> {
            // String.valueOf turns a missing header into the text "null", which is what the first
            // request is expected to carry.
            ranges.add(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            if (ranges.size() > 1) {
                server.handle(ex);
                return;
            }
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data, 0, data.length / 2);
            ex.getResponseBody().flush();
            halfSent.countDown();
            try {
                drop.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Throwing from the handler breaks off the response halfway, so the client's read
            // fails while the test has marked the device offline.
            throw new RuntimeException("connection dropped");
        });

        ServiceController<GameDownloadService> service = startService();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // The capabilities go offline before the onLost callbacks run, so any check made from a
        // callback already sees no internet.
        BootstrapRun.setOnline(app, false);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        Notification offline = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(GameDownloadService.NOTIFICATION_ID);
        // The offline notification is expected to show no progress maximum.
        assertEquals(0, offline.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Events already posted are delivered first, so seen marks the point after which only an
        // offline phase caused by the dropped connection counts.
        shadowOf(Looper.getMainLooper()).idle();
        int seen = events.size();
        drop.countDown();
        // The dropped connection while offline is reported as the offline phase.
        awaitOfflineSince(seen);

        BootstrapRun.setOnline(app, true);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        awaitStop(service);
        assertTrue(error, complete);
        assertEquals("null", ranges.get(0));
        // The resumed request must ask for an open range that does not start at 0.
        assertTrue(ranges.get(1), ranges.get(1).startsWith("bytes=") && !ranges.get(1).equals("bytes=0-"));
        assertArrayEquals(data, Files.readAllBytes(gameFile("a.nsp").toPath()));
    }

    @Test
    public void stopCancelsTheRun() throws Exception {
        // Starting offline keeps the service waiting in the offline phase, which the test waits
        // for before destroying the service.
        BootstrapRun.setOnline(app, false);
        ServiceController<GameDownloadService> service = startService();
        awaitOfflineSince(0);
        service.destroy();
        awaitStop(service);
        assertEquals("Download cancelled", error);
    }

    /** Idles the main looper until an offline phase (3) comes in at or after {@code index}. */
    private void awaitOfflineSince(int index) throws Exception {
        // At most 500 passes with a 20 ms sleep each, about ten seconds. Each pass idles the main
        // looper first, so events posted from other threads are recorded before the list is
        // scanned.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent e : events.subList(index, events.size())) {
                if (e.getIntExtra("phase", 0) == 3) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no offline phase");
    }
}
