package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class GpuDriverApiTest extends BootstrapTestBase {
    @Test
    public void resolverPickComesWithItsFallbacksAfterThePrimary() throws Exception {
        driverZip(new File(drivers, "Turnip_v25.2.0_R5.zip"), "meta.json");
        GpuDriverApi.Pick pick = GpuDriverApi.resolve("Adreno (TM) 705", 705);
        assertEquals("Turnip_v25.2.0_R5_Gmem.zip", pick.fileName);
        assertArrayEquals(new String[] {
                server.url("/drivers/Turnip_v25.2.0_R5_Gmem.zip"),
                server.url("/drivers/Turnip_v25.2.0_R5.zip"),
                server.url("/drivers/Turnip_v26.0.0_R8_Gmem.zip")}, pick.urls);
        assertNull(GpuDriverApi.resolve("Adreno (TM) 740", 740));
    }

    @Test
    public void resolverAnswersWithoutAnInstallGiveNull() {
        String[] bodies = {
                "{\"ok\":false,\"reason\":\"x\"}",
                "{\"ok\":true,\"action\":\"install\"}"};
        for (String body : bodies) {
            answer(200, body);
            assertNull(body, GpuDriverApi.resolve("Adreno (TM) 740", 740));
            // HttpServer refuses a second context on the same path, so the context that answer set
            // up is removed before the next body.
            server.http.removeContext("/fixed");
        }
        // A full install answer is still refused when it comes with status 500.
        answer(500, "{\"ok\":true,\"action\":\"install\",\"package\":{\"url\":\"http://127.0.0.1/a.zip\"}}");
        assertNull(GpuDriverApi.resolve("Adreno (TM) 740", 740));
    }

    @Test
    public void aSecureResolverThatRedirectsToPlainHttpGivesNull() throws Exception {
        driverZip(new File(drivers, "turnip_makertwo_T23-toasted.adpkg.zip"), "meta.json");
        System.setProperty("gpu.driver.endpoint", secureRedirect(server.url("")) + "/api/get-drivers");
        assertNull(GpuDriverApi.resolve("Adreno (TM) 740", 740));
        assertEquals(List.of("/api/get-drivers"), redirected);
    }

    @Test
    public void fileNameLosesItsFolders() {
        // In the JSON the file is drivers/v2\drv.zip; both the slash and the backslash folder are
        // stripped.
        answer(200, "{\"ok\":true,\"action\":\"install\",\"package\":{\"url\":\"http://127.0.0.1/a.zip\","
                + "\"file\":\"drivers/v2\\\\drv.zip\"}}");
        assertEquals("drv.zip", GpuDriverApi.resolve("Adreno (TM) 740", 740).fileName);
    }
}
