/*
 * Clears the shared manifest, so ActivityTask.run returns early and shows nothing.
 */
package io.update;

/** Main-thread half of UpdateChecker.reportFailure: drops the held manifest, so no stale prompt
 *  is shown. */
final class ReportRunnable implements Runnable {
    @Override
    public void run() {
        UiDispatcher.instance.manifest = null;
    }
}
