package org.galsatia.yuzu_emu.bootstrap;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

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
            UnzipHelper.copy(context.getAssets().open(ASSET), new FileOutputStream(copy));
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
