/*
 * Holds a manifest entry's name, link and size, and derives the two file names by swapping a
 * case-insensitive ending. For example, a.NSP yields a.zip for the download, and, having no .zip
 * ending, stays a.NSP as the kept name. A name with neither ending comes back unchanged from both.
 */
package org.galsatia.yuzu_emu.bootstrap;

/** One game file of the manifest: downloaded as {@code .zip}, kept as {@code .nsp}. */
public final class BootstrapDownloadItem {
    private final String name;
    public final String url;
    public final long size;

    public BootstrapDownloadItem(String name, String url, long size) {
        this.name = name;
        this.url = url;
        this.size = size;
    }

    public String getZipFileName() {
        return replaceExtension(".nsp", ".zip");
    }

    public String getNspFileName() {
        return replaceExtension(".zip", ".nsp");
    }

    private String replaceExtension(String from, String to) {
        int base = name.length() - from.length();
        if (base >= 0 && name.regionMatches(true, base, from, 0, from.length())) {
            return name.substring(0, base) + to;
        }
        return name;
    }
}
