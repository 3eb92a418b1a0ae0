/*
 * Shows the update prompt on the main thread from the manifest held by UiDispatcher: its title,
 * its notes and details on two lines, and an OK button that opens the manifest's link.
 */
package io.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONObject;

/** Runs an update action on an activity. Action 2 prompts with the held manifest. */
final class ActivityTask implements Runnable {
    private final Activity activity;
    private final int action;

    ActivityTask(Activity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        // Read once into a final local, so the click handler uses this manifest even if the shared
        // field is cleared later.
        final JSONObject m = UiDispatcher.instance.manifest;
        if (action != 2 || m == null) return;
        new AlertDialog.Builder(activity)
            .setTitle(m.optString(StringTable.get(2)))
            .setMessage(m.optString(StringTable.get(1)) + '\n' + m.optString(StringTable.get(27)))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The link goes through validateUri at click time, before the VIEW intent is
                    // built.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        UpdateChecker.validateUri(m.optString(StringTable.get(16)))));
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
