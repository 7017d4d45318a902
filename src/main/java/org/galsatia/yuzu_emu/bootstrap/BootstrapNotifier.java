/*
 * Builds and posts a single ongoing, low-importance notification on the game_bootstrap channel,
 * under the id GameDownloadService uses. update therefore replaces it in place and cancel removes
 * it.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The bootstrap's ongoing notification, posted under the foreground service's id. */
final class BootstrapNotifier {
    private static final String CHANNEL_ID = "game_bootstrap";

    private final Context context;
    private final NotificationManager manager;

    BootstrapNotifier(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older versions the builder below uses the
        // constructor without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, ProtectedStrings.notificationTitle(), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** A negative percent leaves the progress bar out. */
    Notification buildNotification(String title, String text, int percent) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        // Only alerting once keeps repeated updates under the same id from sounding or vibrating
        // again.
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // The bar's max is always 100, so percent is expected in 0–100. A percent of 0 still shows
        // an empty bar, while -1 shows text only.
        if (percent >= 0) {
            builder.setProgress(100, percent, false);
        }
        return builder.build();
    }

    void update(String title, String text, int percent) {
        manager.notify(GameDownloadService.NOTIFICATION_ID, buildNotification(title, text, percent));
    }

    void cancel() {
        manager.cancel(GameDownloadService.NOTIFICATION_ID);
    }
}
