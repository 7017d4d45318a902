/*
 * Decides at launch whether setup has run. A true game_bootstrap_done flag in the game_bootstrap
 * preferences goes straight to the emulator. Otherwise the activity builds a status line and a
 * 0–100 horizontal bar in code and starts the download service, as a foreground service on API 26
 * and later. It registers itself with BootstrapUiBridge before starting the service, so the
 * service's events reach onProgress, onPhase, onComplete and onError on the main thread. onDestroy
 * clears that registration so the static bridge stops holding a destroyed activity.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The launcher: runs the bootstrap on first start, then opens the emulator. */
public class BootstrapActivity extends Activity implements BootstrapUiBridge.Listener {
    private TextView status;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSharedPreferences("game_bootstrap", MODE_PRIVATE).getBoolean("game_bootstrap_done", false)) {
            GpuDriverBootstrap.openMainAfterBootstrap(this);
            // On this path the view fields stay null and no listener is registered, so no bridge
            // event can reach the callbacks below.
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        root.setPadding(pad, pad, pad, pad);
        status = new TextView(this);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        BootstrapUiBridge.setListener(this);
        Intent service = new Intent(this, GameDownloadService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    @Override
    protected void onDestroy() {
        BootstrapUiBridge.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onProgress(Intent intent) {
        // Progress and phase events carry the same status and percent extras, so both take one
        // path.
        onPhase(intent);
    }

    @Override
    public void onPhase(Intent intent) {
        status.setText(intent.getStringExtra("status"));
        // When the percent extra is missing, the bar keeps its current value, so an intent with
        // only a status text does not reset progress.
        progress.setProgress(intent.getIntExtra("percent", progress.getProgress()));
    }

    @Override
    public void onComplete() {
        GpuDriverBootstrap.promptRestartAfterSetup(this);
    }

    @Override
    public void onError(String message) {
        status.setText(message);
    }
}
