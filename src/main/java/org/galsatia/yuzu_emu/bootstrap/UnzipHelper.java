/*
 * Extracts a zip file entry by entry into a folder, checking before each entry whether to stop and
 * reporting percent done after it. copy is the stream pump used both here and by callers, and it
 * closes both streams whether it finishes or fails.
 */
package org.galsatia.yuzu_emu.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class UnzipHelper {
    interface ProgressListener {
        void onProgress(int percent);

        boolean shouldStop();
    }

    private UnzipHelper() {
    }

    /** Unpacks {@code zip} into {@code destDir}; false when stopped before the last entry. */
    static boolean unzip(File zip, File destDir, ProgressListener listener) throws Exception {
        ZipFile zipFile = new ZipFile(zip);
        try {
            // Percent counts entries, not bytes: with 4 entries progress goes 25, 50, 75, 100. An
            // empty zip never enters the loop, so the division by count is not reached.
            int count = zipFile.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                if (listener.shouldStop()) {
                    // A stop leaves the entries already written in place.
                    return false;
                }
                ZipEntry entry = entries.nextElement();
                File outFile = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    // An existing directory is accepted; a plain file in its place makes mkdirs
                    // fail and the unpack throw.
                    if (!outFile.isDirectory() && !outFile.mkdirs()) {
                        throw new Exception("Cannot create " + outFile);
                    }
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new Exception("Cannot create " + parent);
                    }
                    copy(zipFile.getInputStream(entry), new FileOutputStream(outFile));
                }
                done++;
                listener.onProgress(done * 100 / count);
            }
            return true;
        } finally {
            zipFile.close();
        }
    }

    /** Copies {@code in} to {@code out}, then closes both. */
    static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
