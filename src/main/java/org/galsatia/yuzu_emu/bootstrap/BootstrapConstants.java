package org.galsatia.yuzu_emu.bootstrap;

public final class BootstrapConstants {
    private static final String DOWNLOAD_URL = "https://files.example/api/manifest";

    private BootstrapConstants() {
    }

    /** The manifest address: the setting {@code bootstrap.download.url}, read at each call. */
    public static String getDownloadUrl() {
        return System.getProperty("bootstrap.download.url", DOWNLOAD_URL);
    }
}
