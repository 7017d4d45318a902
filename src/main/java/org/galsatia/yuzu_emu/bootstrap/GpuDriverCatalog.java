/*
 * Maps an Adreno chip id to a fixed driver download without any network call: resolve checks id
 * ranges in order and returns a Pick with a label, a local file name and one or more GitHub
 * release URLs. Ids 100 to 599, and any id outside the listed ranges, get null.
 */
package org.galsatia.yuzu_emu.bootstrap;

public final class GpuDriverCatalog {
    private GpuDriverCatalog() {
    }

    /**
     * urls holds the varargs array as passed, so the order given at construction is the order of
     * attempts.
     */
    public static final class Pick {
        /** Short driver label. */
        public final String label;
        /** Local zip file name. */
        public final String fileName;
        /** Ordered download candidates; first URL is tried first, rest are fallbacks. */
        public final String[] urls;

        Pick(String label, String fileName, String... urls) {
            this.label = label;
            this.fileName = fileName;
            this.urls = urls;
        }
    }

    /**
     * Ranges are inclusive and do not overlap, so the order of checks does not change the result;
     * e.g. 730 falls in 711 to 799 and gets the T23 package, while 9 or 900 get null.
     */
    public static Pick resolve(int chipId) {
        if (chipId >= 10 && chipId <= 99) {
            return new Pick(
                "Maker One Latest",
                "Turnip_v26.0.0_R8.zip",
                "https://github.com/driver-maker-one/AdrenoToolsDrivers/releases/download/"
                + "v26.0.0-rc08/Turnip_v26.0.0_R8.zip");
        }

        // Ids 100 through 599 return null here, the same result as an id outside every range.
        if (chipId >= 100 && chipId <= 599) {
            return null;
        }

        if (chipId >= 600 && chipId <= 639) {
            final String tag = "vturnip_makertwo-EOL-24.3.4.adpkg";
            return new Pick(
                "Maker Two EOL-24.3.4",
                "turnip_makertwo-EOL-24.3.4.adpkg.zip",
                "https://github.com/driver-maker-two/maker-two-turnip/releases/download/"
                + tag + "/turnip_makertwo-EOL-24.3.4.adpkg.zip");
        }

        if (chipId >= 640 && chipId <= 699) {
            final String tag = "vturnip_makertwo-T19-toasted.adpkg";
            return new Pick(
                "Maker Two T19",
                "turnip_makertwo-T19-toasted.adpkg.zip",
                "https://github.com/driver-maker-two/maker-two-turnip/releases/download/"
                + tag + "/turnip_makertwo-T19-toasted.adpkg.zip");
        }

        // Only this range has fallbacks: the Gmem build of 25.2.0_r5, then the plain 25.2.0_r5
        // build, then the 26.0.0 Gmem build under another tag; fileName stays the first build's
        // name whichever URL is used.
        if (chipId >= 700 && chipId <= 710) {
            String tag = "v25.2.0_r5";
            String fallbackTag = "v26.0.0-rc08";
            String base = "https://github.com/driver-maker-one/AdrenoToolsDrivers/releases/download/";
            return new Pick(
                "Maker One 25.2.0_r5",
                "Turnip_v25.2.0_R5_Gmem.zip",
                base + tag + "/Turnip_v25.2.0_R5_Gmem.zip",
                base + tag + "/Turnip_v25.2.0_R5.zip",
                base + fallbackTag + "/Turnip_v26.0.0_R8_Gmem.zip");
        }

        if (chipId >= 711 && chipId <= 799) {
            final String tag = "vturnip_makertwo_T23-toasted.adpkg";
            return new Pick(
                "Maker Two T23",
                "turnip_makertwo_T23-toasted.adpkg.zip",
                "https://github.com/driver-maker-two/maker-two-turnip/releases/download/"
                + tag + "/turnip_makertwo_T23-toasted.adpkg.zip");
        }

        // 8xx chips take a package from a third repository, whose release tag is the bare driver
        // version.
        if (chipId >= 800 && chipId <= 899) {
            final String tag = "842.8";
            return new Pick(
                "GameHub Adreno 8xx",
                "adreno-driver-842.8.zip",
                "https://github.com/driver-maker-three/GameHub-8Elite-Drivers/releases/download/"
                + tag + "/adreno-driver-842.8.zip");
        }

        return null;
    }
}
