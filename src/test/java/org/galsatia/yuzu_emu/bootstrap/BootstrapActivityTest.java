/*
 * Drives BootstrapActivity under Robolectric against the base class's local server. The tests
 * cover a full first run to the restart card, an unpack failure shown as the status text, the
 * restart card's button, and the launch after the done flag is set. Each bootstrap test launches
 * the activity, starts the service it requested, and idles the main looper until that service
 * stops itself before checking files and screen.
 */
package org.galsatia.yuzu_emu.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class BootstrapActivityTest extends BootstrapTestBase {
    /**
     * Compared as a string against the class name of the started activity's component.
     */
    private static final String MAIN = "org.galsatia.yuzu_emu.ui.main.MainActivity";

    private Activity launch() {
        return Robolectric.buildActivity(BootstrapActivity.class).setup().get();
    }

    private View restartCard(Activity activity) {
        // Finds the restart prompt by its view tag under the content root; null when it has not
        // been added.
        return activity.findViewById(android.R.id.content).findViewWithTag("eden_restart_prompt");
    }

    @Test
    public void firstStartRunsTheBootstrapToTheRestartCard() throws Exception {
        // Seeds the served games folder: alpha arrives as a .zip and beta as a .nsp, and both must
        // end up as .nsp of the same size.
        randomFile(new File(games, "alpha.zip"), 300_000);
        randomFile(new File(games, "beta.nsp"), 120_000);
        driverZip(new File(drivers, "turnip_makertwo_T23-toasted.adpkg.zip"), "meta.json");
        // The renderer string this run reports for the GPU; the base class clears it after each
        // test.
        System.setProperty("gpu.renderer", "Adreno (TM) 740");

        Activity activity = launch();
        awaitStop(BootstrapRun.startRequestedService(app));

        File base = app.getExternalFilesDir(null);
        assertEquals(300_000, new File(base, "games/alpha.nsp").length());
        assertEquals(120_000, new File(base, "games/beta.nsp").length());
        String ini = read(new File(base, "config/config.ini"));
        // config.ini must begin with the Bootstrap section marking bundled data and point
        // driver_path at the downloaded driver zip under the external files dir.
        assertTrue(ini, ini.startsWith("[Bootstrap]\nbundled_data=1\n"));
        assertTrue(ini, ini.contains("driver_path=" + base + "/gpu_drivers/turnip_makertwo_T23-toasted.adpkg.zip"));
        assertTrue(new File(app.getFilesDir(), "gpu_driver/meta.json").isFile());
        assertTrue(BootstrapRun.screen(activity).startsWith("[] 100%"));
        assertTrue(restartCard(activity) != null);
    }

    @Test
    public void unpackFailureIsShownAsTheError() throws Exception {
        // A file where the bundled config/ folder goes makes files.zip fail to unpack.
        new File(app.getExternalFilesDir(null), "config").createNewFile();
        Activity activity = launch();
        awaitStop(BootstrapRun.startRequestedService(app));
        assertTrue(BootstrapRun.screen(activity),
                BootstrapRun.screen(activity).startsWith("[Local data files were not prepared (files.zip unpack failed)]"));
    }

    @Test
    public void restartCardIsAddedOnceAndItsButtonRelaunchesMain() {
        Activity activity = launch();
        GpuDriverBootstrap.promptRestartAfterSetup(activity);
        GpuDriverBootstrap.promptRestartAfterSetup(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Two children means one card sits beside the activity's own layout despite the two calls.
        assertEquals(2, content.getChildCount());

        ViewGroup card = (ViewGroup) ((ViewGroup) restartCard(activity)).getChildAt(0);
        // The card's second child is taken as its restart button. The click must set the done
        // flag, turn the first-launch wizard off, relaunch main in a fresh task and kill the
        // process.
        card.getChildAt(1).performClick();
        assertTrue(app.getSharedPreferences("game_bootstrap", Context.MODE_PRIVATE)
                .getBoolean("game_bootstrap_done", false));
        assertWizardOff();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MAIN, started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void laterStartOpensMainInstead() {
        app.getSharedPreferences("game_bootstrap", Context.MODE_PRIVATE).edit()
                .putBoolean("game_bootstrap_done", true).commit();
        Activity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag set, no service is started and the activity finishes after starting main.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(MAIN, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertWizardOff();
    }

    private void assertWizardOff() {
        // Reads FirstApplicationLaunch from the default preferences file with a default of true,
        // so the check passes only if it was written false.
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("FirstApplicationLaunch", true));
    }
}
