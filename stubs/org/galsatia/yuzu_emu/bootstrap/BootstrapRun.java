/*
 * The start: runs the app under Robolectric as Android would, doing the host's part and no more. It serves
 * -Dgames and -Ddrivers with the StandInServer, points the two address settings at it, puts the device
 * online, applies the GPU stand-in (-Dgpu.renderer), launches BootstrapActivity, starts the service that
 * the activity asked for and idles the main looper until the run ends, printing each new state of the
 * screen. Its name keeps it out of `mvn -B test`:
 *   mvn -B test -Dtest=BootstrapRun -Dgames=DIR -Ddrivers=DIR "-Dgpu.renderer=Adreno (TM) 740"
 */
package org.galsatia.yuzu_emu.bootstrap;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpu.class)
public class BootstrapRun {
    private static final long LIMIT_MS = 10 * 60 * 1000;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = serve(
                app, new File(System.getProperty("games")), new File(System.getProperty("drivers")));

        Activity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        ServiceController<GameDownloadService> service = startRequestedService(app);
        String shown = null;
        long deadline = System.currentTimeMillis() + LIMIT_MS;
        while (System.currentTimeMillis() < deadline) {
            boolean ended = shadowOf(service.get()).isStoppedBySelf();
            shadowOf(Looper.getMainLooper()).idle();
            String now = screen(activity);
            if (!now.equals(shown)) {
                System.out.println("screen: " + now);
                shown = now;
            }
            if (ended) {
                break;
            }
            Thread.sleep(50);
        }
        server.stop();

        System.out.println("on screen at the end: " + shown);
        File games = BootstrapPaths.getGamesDir(app);
        for (File f : games.listFiles()) {
            System.out.println("games/" + f.getName() + " " + f.length() + " bytes");
        }
        File ini = new File(app.getExternalFilesDir(null), "config/config.ini");
        System.out.println(ini + ":\n" + (ini.isFile() ? Files.readString(ini.toPath()) : "(none)"));
    }

    /** Serves the two folders, points both address settings at the server and puts the device online. */
    static StandInServer serve(Application app, File games, File drivers) throws Exception {
        StandInServer server = new StandInServer(games, drivers);
        System.setProperty("bootstrap.download.url", server.url("/manifest"));
        System.setProperty("gpu.driver.endpoint", server.url("/api/get-drivers"));
        setOnline(app, true);
        return server;
    }

    /** The host's part of a start: the service that the app asked for is created and started. */
    static ServiceController<GameDownloadService> startRequestedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(GameDownloadService.class, intent).create().startCommand(0, 1);
    }

    /** The device's network: online gives the active network the INTERNET capability. */
    static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The texts and progress bars on screen, in view order. */
    static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof ProgressBar) {
            sb.append(((ProgressBar) view).getProgress()).append("% ");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
