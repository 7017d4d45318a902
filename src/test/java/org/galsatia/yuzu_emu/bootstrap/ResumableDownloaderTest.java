/*
 * Checks ResumableDownloader.download on a partial file: it resumes from the link saved next to
 * the file, and it starts over when the server answers 200 instead of 206.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ResumableDownloaderTest extends BootstrapTestBase {
    /**
     * Never asks to stop and always reports online, so a download runs straight through without
     * pausing.
     */
    private final ResumableDownloader.ProgressListener online = new ResumableDownloader.ProgressListener() {
        @Override
        public void onProgress(long downloaded, long total, long speedBps) {
        }

        @Override
        public void onOffline() {
        }

        @Override
        public boolean shouldStop() {
            return false;
        }

        @Override
        public boolean isOnline() {
            return true;
        }
    };

    @Test
    public void partialFileResumesFromItsOwnLink() throws Exception {
        byte[] data = randomFile(new File(games, "a.zip"), 100_000);
        File out = tmp.newFile("a.zip");
        // 40,000 zero bytes stand for an earlier partial download. The .url file beside it names
        // the real address, while the address passed in points at a file the server does not have.
        Files.write(out.toPath(), new byte[40_000]);
        Files.writeString(new File(out + ".url").toPath(), server.url("/files/a.zip"));

        new ResumableDownloader().download(out, server.url("/files/gone.zip"), data.length, false, online);

        byte[] expected = data.clone();
        // Only bytes from 40,000 on should be fetched, so the zeros must stay and the rest must
        // match the server's file.
        Arrays.fill(expected, 0, 40_000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void serverIgnoringTheRangeStartsTheFileOver() throws Exception {
        byte[] data = randomFile(new File(games, "a.zip"), 100_000);
        // Answers 200 with the whole body whatever Range is asked for.
        server.http.createContext("/files/", ex -> {
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        File out = tmp.newFile("a.zip");
        Files.write(out.toPath(), new byte[40_000]);

        new ResumableDownloader().download(out, server.url("/files/a.zip"), data.length, false, online);

        // The file must equal the 100,000 served bytes, not the 40,000 zeros followed by the full
        // body.
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }
}
