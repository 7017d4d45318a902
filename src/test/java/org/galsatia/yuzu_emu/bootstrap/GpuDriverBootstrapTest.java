/*
 * Checks GpuDriverBootstrap.install with the renderer string taken from the gpu.renderer setting
 * through the GPU shadow. It covers falling back when a zip lacks meta.json, rewriting only the
 * GpuDriver section of config.ini, skipping a second install, refusing a driver link that
 * redirects to plain http, and doing nothing for a non-Adreno GPU.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class GpuDriverBootstrapTest extends BootstrapTestBase {
    @Test
    public void zipWithoutJsonFallsBackAndTheIniKeepsItsOtherSections() throws Exception {
        System.setProperty("gpu.renderer", "Adreno (TM) 705");
        // The primary zip holds only a readme, so install is expected to go on to the next URL,
        // whose zip has meta.json.
        driverZip(new File(drivers, "Turnip_v25.2.0_R5_Gmem.zip"), "readme.txt");
        driverZip(new File(drivers, "Turnip_v25.2.0_R5.zip"), "meta.json");
        List<String> requested = new CopyOnWriteArrayList<>();
        server.http.createContext("/drivers/", ex -> {
            requested.add(ex.getRequestURI().getPath());
            server.handle(ex);
        });
        File base = app.getExternalFilesDir(null);
        File ini = new File(base, "config/config.ini");
        Files.createDirectories(ini.getParentFile().toPath());
        // Sections A and B around GpuDriver must survive unchanged. In the file the key reads
        // driver_path\default, so Java doubles the backslash.
        Files.writeString(ini.toPath(), "[A]\nx=1\n[GpuDriver]\ndriver_path\\default=true\ndriver_path=/old.zip\n[B]\ny=2\n");

        GpuDriverBootstrap.install(app);

        String zip = base + "/gpu_drivers/Turnip_v25.2.0_R5_Gmem.zip";
        // The ini is expected to name the file under gpu_drivers by the pick's primary name, with
        // default switched to false.
        assertEquals("[A]\nx=1\n[GpuDriver]\ndriver_path\\default=false\ndriver_path=" + zip + "\n[B]\ny=2\n",
                read(ini));
        assertTrue(new File(app.getFilesDir(), "gpu_driver/meta.json").isFile());
        assertEquals(List.of("/drivers/Turnip_v25.2.0_R5_Gmem.zip", "/drivers/Turnip_v25.2.0_R5.zip"), requested);

        // Already installed: nothing is fetched again.
        GpuDriverBootstrap.install(app);
        // Both earlier requests remain the only ones; the second install fetches nothing.
        assertEquals(2, requested.size());
    }

    @Test
    public void aSecureDriverLinkThatRedirectsToPlainHttpIsNotInstalled() throws Exception {
        System.setProperty("gpu.renderer", "Adreno (TM) 740");
        driverZip(new File(drivers, "t23.zip"), "meta.json");
        String link = secureRedirect(server.url("")) + "/drivers/t23.zip";
        answer(200, "{\"ok\":true,\"action\":\"install\",\"package\":{\"url\":\"" + link + "\",\"file\":\"t23.zip\"}}");

        GpuDriverBootstrap.install(app);

        // The redirect is followed as far as its one request, but nothing is unpacked.
        assertEquals(List.of("/drivers/t23.zip"), redirected);
        assertFalse(new File(app.getFilesDir(), "gpu_driver").exists());
    }

    @Test
    public void otherGpusGetNoDriver() throws Exception {
        System.setProperty("gpu.renderer", "Mali-G710");
        GpuDriverBootstrap.install(app);
        assertFalse(new File(app.getExternalFilesDir(null), "gpu_drivers").exists());
    }
}
