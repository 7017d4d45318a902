package org.galsatia.yuzu_emu.bootstrap;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Unpacks the bundled {@code files.zip} asset into the external files dir, once. */
final class AssetsExtractor {
    private static final String TAG = "AssetsExtractor";
    private static final String ASSET = "files.zip";
    private static final String MARKER = ".files_extracted";

    private AssetsExtractor() {
    }

    static boolean isAssetsExtracted(Context context) {
        File base = context.getExternalFilesDir(null);
        return base != null && new File(base, MARKER).isFile();
    }

    /** Never throws: a stop or a failure is logged and leaves the marker unset. */
    static void extract(Context context, UnzipHelper.ProgressListener listener) {
        File copy = new File(context.getCacheDir(), ASSET);
        try {
            File base = context.getExternalFilesDir(null);
            if (base == null) {
                throw new Exception("External files dir unavailable");
            }
            // The asset is copied out first so that the unpack knows its entry count.
            InputStream in = context.getAssets().open(ASSET);
            FileOutputStream out = new FileOutputStream(copy);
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
            if (!UnzipHelper.unzip(copy, base, listener)) {
                Log.i(TAG, "Unpack stopped");
                return;
            }
            new File(base, MARKER).createNewFile();
        } catch (Exception e) {
            Log.e(TAG, "Unpack failed", e);
        } finally {
            copy.delete();
        }
    }
}
