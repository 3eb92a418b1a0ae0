/*
 * A single shared instance pairs a main-thread Handler with the manifest; volatile lets the main
 * thread see what the UpdateCheck thread writes.
 */
package io.update;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** The one dispatcher of update work to the main thread; holds the verified manifest to show. */
public final class UiDispatcher {
    public static final UiDispatcher instance = new UiDispatcher();

    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile JSONObject manifest;

    private UiDispatcher() {}
}
