package org.galsatia.yuzu_emu.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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
            int count = zipFile.size();
            int done = 0;
            byte[] buf = new byte[64 * 1024];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                if (listener.shouldStop()) {
                    return false;
                }
                ZipEntry entry = entries.nextElement();
                File outFile = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    if (!outFile.isDirectory() && !outFile.mkdirs()) {
                        throw new Exception("Cannot create " + outFile);
                    }
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new Exception("Cannot create " + parent);
                    }
                    InputStream is = zipFile.getInputStream(entry);
                    FileOutputStream fos = new FileOutputStream(outFile);
                    try {
                        int n;
                        while ((n = is.read(buf)) != -1) {
                            fos.write(buf, 0, n);
                        }
                    } finally {
                        fos.close();
                        is.close();
                    }
                }
                done++;
                listener.onProgress(done * 100 / count);
            }
            return true;
        } finally {
            zipFile.close();
        }
    }
}
