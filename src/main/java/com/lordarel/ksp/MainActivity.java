/*
 * Shows first-run install progress and checks for an update. onCreate starts KspPortData's install
 * when the version marker in the files folder differs from the build's version name, and refresh
 * then polls the installer every 100 ms on the main thread. A separate UpdateCheck thread fetches
 * and verifies the manifest, stores it in UiDispatcher.instance and hands this activity to
 * UpdateChecker.
 */
package com.lordarel.ksp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import io.update.UiDispatcher;
import io.update.UpdateChecker;

import java.io.File;
import java.nio.file.Files;

/** Launcher: the splash shows the first-run install's progress while the update check runs in
 *  the background. */
public class MainActivity extends Activity {
    static final long DATA_BYTES = 75;                // unpacked size of assets/kspdata.zip
    static final String UPDATE_PATH = "/update.json";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView splash;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        splash = new TextView(this);
        setContentView(splash);
        File dir = getFilesDir();
        // A missing or unreadable marker reads as null, which never equals the version, so the
        // install runs; the text must match exactly, so a trailing newline counts as a difference.
        if (!BuildConfig.VERSION_NAME.equals(readMarker(new File(dir, ".kspport-data-version"))))
            KspPortData.start(this, dir.getPath(), BuildConfig.VERSION_NAME, DATA_BYTES);
        refresh();
        new Thread(new Runnable() { public void run() { checkForUpdate(); }}, "UpdateCheck").start();
    }

    private void refresh() {
        int state = KspPortData.state();
        // State 3 shows the status alone. State 1 shows progress, so 0.456 becomes "46% ", and
        // polls again. Any other state shows 100%.
        if (state == 3) { splash.setText(KspPortData.status()); return; }
        float done = state == 1 ? KspPortData.progress() : 1f;
        splash.setText(Math.round(done * 100) + "% " + KspPortData.status());
        if (state == 1) handler.postDelayed(new Runnable() { public void run() { refresh(); }}, 100);
    }

    private void checkForUpdate() {
        try {
            String body;
            try {
                body = UpdateChecker.fetch(UpdateChecker.baseUrl + UPDATE_PATH);
            } catch (Exception e) {
                // The fallback is tried only when the first fetch throws; if it throws too, the
                // outer catch reports the failure.
                body = UpdateChecker.fetch(UpdateChecker.fallbackUrl + UPDATE_PATH);
            }
            UiDispatcher.instance.manifest = UpdateChecker.verifyPayload(body, UPDATE_PATH);
            UpdateChecker.postToActivity(this);
        } catch (Throwable e) {
            UpdateChecker.reportFailure();
        }
    }

    private static String readMarker(File marker) {
        try {
            return new String(Files.readAllBytes(marker.toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
