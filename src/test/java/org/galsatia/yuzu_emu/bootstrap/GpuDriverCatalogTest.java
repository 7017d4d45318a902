/*
 * Checks GpuDriverCatalog.resolve at both sides of each range edge: 99 and 100, 639 and 640, 710
 * and 711, 899 and 900. The values 100 and 900 get no pick, and 710 carries three URLs.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GpuDriverCatalogTest {
    @Test
    public void picksFollowTheChipRanges() {
        assertEquals("Turnip_v26.0.0_R8.zip", GpuDriverCatalog.resolve(99).fileName);
        assertNull(GpuDriverCatalog.resolve(100));
        assertEquals("turnip_makertwo-EOL-24.3.4.adpkg.zip", GpuDriverCatalog.resolve(639).fileName);
        assertEquals("turnip_makertwo-T19-toasted.adpkg.zip", GpuDriverCatalog.resolve(640).fileName);
        assertEquals(3, GpuDriverCatalog.resolve(710).urls.length);
        assertEquals("turnip_makertwo_T23-toasted.adpkg.zip", GpuDriverCatalog.resolve(711).fileName);
        assertEquals("adreno-driver-842.8.zip", GpuDriverCatalog.resolve(899).fileName);
        assertNull(GpuDriverCatalog.resolve(900));
    }
}
