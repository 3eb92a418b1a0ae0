package com.lordarel.ksp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Stand-in device: launches MainActivity as Android would, runs the main looper until the
 *  install ends (at most 30 s), then prints what the screen showed and what the app logged. */
@RunWith(RobolectricTestRunner.class)
public class Device {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView splash = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String shown = null;
        for (int i = 0; i < 300; i++) {
            String text = splash.getText().toString();
            if (!text.equals(shown)) System.out.println("splash: " + (shown = text));
            else if (i >= 5 && KspPortData.state() != 1) break;
            Thread.sleep(100);
            // Unlike a real device, the main looper runs posted tasks only as idleFor advances its
            // clock; the sleep just gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null)
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println("log: " + item.type + " " + item.tag + ": " + item.msg);
    }
}
