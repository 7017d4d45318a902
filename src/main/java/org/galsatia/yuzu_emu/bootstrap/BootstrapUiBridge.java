/*
 * Lets the service and a UI component meet without holding references to each other. The service
 * calls a deliver method from any thread, which posts a Runnable to the main looper. Only when
 * that Runnable runs is the current listener read and the matching callback called.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/** Hands the service's events, on the main thread, to the one listener in this process. */
public final class BootstrapUiBridge {
    public interface Listener {
        void onProgress(Intent intent);

        void onPhase(Intent intent);

        void onComplete();

        void onError(String message);
    }

    private static final int PROGRESS = 0;
    private static final int PHASE = 1;
    private static final int COMPLETE = 2;
    private static final int ERROR = 3;

    /**
     * Read when the posted Runnable runs, not when the event is posted. An event posted before
     * setListener(null) is therefore dropped if it runs afterwards, and nothing is kept for a
     * later listener.
     */
    private static volatile Listener listener;

    private BootstrapUiBridge() {
    }

    /** Null clears the listener. */
    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    static void deliverProgress(Intent intent) {
        post(PROGRESS, intent, null);
    }

    static void deliverPhase(Intent intent) {
        post(PHASE, intent, null);
    }

    static void deliverComplete() {
        post(COMPLETE, null, null);
    }

    static void deliverError(String message) {
        post(ERROR, null, message);
    }

    private static void post(final int event, final Intent intent, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Listener current = listener;
                if (current == null) {
                    return;
                }
                if (event == PROGRESS) {
                    current.onProgress(intent);
                } else if (event == PHASE) {
                    current.onPhase(intent);
                } else if (event == COMPLETE) {
                    current.onComplete();
                } else {
                    // Every code other than the first three lands here as an error, so a new event
                    // code needs its own branch above.
                    current.onError(message);
                }
            }
        });
    }
}
