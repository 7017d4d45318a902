package org.galsatia.yuzu_emu.bootstrap;

import android.content.Context;

import java.io.File;

public final class BootstrapPaths {
    private BootstrapPaths() {
    }

    /** {@code games/} under the external files dir, made when missing. */
    public static File getGamesDir(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "games");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
