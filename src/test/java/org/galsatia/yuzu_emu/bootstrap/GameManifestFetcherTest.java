/*
 * Checks GameManifestFetcher.fetch against the local server, both when it reads a JSON manifest
 * and when bootstrap.download.url is a single link that redirects to a file or answers with the
 * file itself.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class GameManifestFetcherTest extends BootstrapTestBase {
    /**
     * Points the address setting at one path on the server and expects exactly one item back.
     */
    private BootstrapDownloadItem fetchOne(String path) throws Exception {
        System.setProperty("bootstrap.download.url", server.url(path));
        List<BootstrapDownloadItem> items = GameManifestFetcher.fetch();
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void jsonManifestListsEveryFile() throws Exception {
        randomFile(new File(games, "a.zip"), 10);
        randomFile(new File(games, "b.nsp"), 20);
        List<BootstrapDownloadItem> items = GameManifestFetcher.fetch();
        assertEquals(2, items.size());
        assertEquals(server.url("/files/b.nsp"), items.get(1).url);
        assertEquals(20, items.get(1).size);
        assertEquals("b.zip", items.get(1).getZipFileName());
    }

    @Test
    public void directLinksAreNamedFromTheirTarget() throws Exception {
        randomFile(new File(games, "game.nsp"), 3000);
        randomFile(new File(games, "x.bin"), 100);
        randomFile(new File(games, "download.php"), 200);

        // /link/game.nsp answers 302 to /files/game.nsp; the item should carry that target and its
        // size of 3000.
        BootstrapDownloadItem nsp = fetchOne("/link/game.nsp");
        assertEquals(server.url("/files/game.nsp"), nsp.url);
        assertEquals(3000, nsp.size);
        assertEquals("game.zip", nsp.getZipFileName());

        // The filename query parameter carries over the redirect and wins over the path name
        // x.bin, decoded to "Real Game" with its .nsp changed to .zip.
        assertEquals("Real Game.zip", fetchOne("/link/x.bin?filename=Real%20Game.nsp").getZipFileName());
        // A binary answer at the address itself is a direct link too.
        assertEquals("game.zip", fetchOne("/files/download.php").getZipFileName());
    }
}
